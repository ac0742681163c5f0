/*
 * Read-only list entry without setters, so its poiId and title come from deserialization.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;

/**
 * An entry of a list component
 */
public class ListEntry implements Serializable {
    private String poiId;
    private String title;

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }
}
