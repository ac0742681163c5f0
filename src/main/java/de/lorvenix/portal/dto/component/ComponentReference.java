package de.lorvenix.portal.dto.component;

import java.io.Serializable;

/**
 * Reference to a component of the app: its name, type, state and how the menu shows it
 */
public class ComponentReference implements Serializable {

    /**
     * Whether a component is deployed for everybody or only for admin devices
     */
    public enum ComponentState {
        PUBLIC, DRAFT
    }

    private String name;
    private String ref;
    private ComponentType type;
    private String title;
    private ComponentState state;
    private String iconSet;
    private String icon;
    private String typeMetaData;

    public String getName() {
        return name;
    }

    public String getRef() {
        return ref;
    }

    public ComponentType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ComponentState getState() {
        return state;
    }

    public String getIconSet() {
        return iconSet;
    }

    public String getIcon() {
        return icon;
    }

    public String getTypeMetaData() {
        return typeMetaData;
    }
}
