package de.lorvenix.gba.event;

/**
 * Request to open the url in the web view of the shown component
 */
public class OpenUrlInternalEvent {
    public String url;

    public OpenUrlInternalEvent(String url) {
        this.url = url;
    }
}
