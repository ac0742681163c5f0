package de.lorvenix.gba.event;

/**
 * Request to stop the location updates
 */
public class StopLocationTrackingEvent {
}
