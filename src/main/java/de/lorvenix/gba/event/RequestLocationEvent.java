package de.lorvenix.gba.event;

/**
 * Request for the current location, and for continuous updates if startListener is set
 */
public class RequestLocationEvent {
    public boolean startListener;

    public RequestLocationEvent() {
    }

    public RequestLocationEvent(boolean startListener) {
        this.startListener = startListener;
    }
}
