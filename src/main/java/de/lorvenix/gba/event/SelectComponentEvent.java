package de.lorvenix.gba.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to show the component with the given name, with optional extras for it
 */
public class SelectComponentEvent {
    public String componentId;
    public Map<String, Object> extras;
    public String profileId;
    public Object args;

    public SelectComponentEvent(String componentId) {
        this.componentId = componentId;
    }

    public SelectComponentEvent(String componentId, Map<String, Object> map) {
        this.componentId = componentId;
        if (map != null) {
            // a plain HashMap, so that Paper (Kryo) stores the event whatever map came in
            this.extras = new HashMap<>(map);
            Object profile = map.get("profileId");
            if (profile instanceof String) {
                this.profileId = (String) profile;
            }
        }
    }
}
