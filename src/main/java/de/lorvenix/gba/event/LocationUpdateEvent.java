package de.lorvenix.gba.event;

import android.location.Location;

/**
 * Event carrying a newly determined location
 */
public class LocationUpdateEvent {
    public Location location;

    public LocationUpdateEvent(Location location) {
        this.location = location;
    }
}
