package de.lorvenix.gba.component.map;

/** Veranlasst das Nachladen von GeoJSON aus externer Quelle */
public class LoadGeoJSONEvent {
    private String url;

    public LoadGeoJSONEvent() {
    }

    public String getUrl() {
        return url;
    }

    public LoadGeoJSONEvent(String url) {
        this.url = url;
    }
}
