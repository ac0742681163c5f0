package de.lorvenix.gba.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to load an object of the given class; the loader posts the loaded object
 */
public class LoadComponentEvent<T> {
    public Class<T> clazz;
    public String id;
    public boolean force;
    public List<Object> args = new ArrayList<>();

    public LoadComponentEvent(Class<T> clazz) {
        this.clazz = clazz;
    }

    public LoadComponentEvent(Class<T> clazz, String id) {
        this.clazz = clazz;
        this.id = id;
    }

    public LoadComponentEvent(Class<T> clazz, String id, boolean force) {
        this.clazz = clazz;
        this.id = id;
        this.force = force;
    }
}
