package de.lorvenix.gba.event;

/**
 * Signals that access to the external storage has been granted
 */
public class ExtStorageAccessGrantedEvent {
}
