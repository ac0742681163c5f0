package de.lorvenix.gba.event;

/**
 * Signals that the app has been resumed
 */
public class ResumeEvent {
}
