package de.lorvenix.gba.utils;

/**
 * Request to open the detail page of an entry of a list component
 */
public class OpenListDetailEvent {
    private String listComponentId;
    private String poiId;

    public OpenListDetailEvent(String listComponentId, String poiId) {
        this.listComponentId = listComponentId;
        this.poiId = poiId;
    }

    public String getListComponentId() {
        return listComponentId;
    }

    public String getPoiId() {
        return poiId;
    }
}
