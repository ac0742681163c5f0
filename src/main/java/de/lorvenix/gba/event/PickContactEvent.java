package de.lorvenix.gba.event;

/**
 * Signals that the user wants to
 * pick a contact
 */
public class PickContactEvent {
}
