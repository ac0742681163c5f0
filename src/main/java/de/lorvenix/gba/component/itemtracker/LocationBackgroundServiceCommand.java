package de.lorvenix.gba.component.itemtracker;

/**
 * Befehl, den LocationBackgroundService zu aktivieren oder zu deaktivieren.
 */
public class LocationBackgroundServiceCommand {
    private final boolean on;
    /**
     * Text, der im Notification angezeigt wird
     */
    private final String label;

    public boolean isOn() {
        return on;
    }

    public String getLabel() {
        return label;
    }

    public LocationBackgroundServiceCommand(boolean on, String label) {
        this.on = on;
        this.label = label;
    }
}
