package de.lorvenix.gba.utils;

/**
 * Toggles the progress dialog: shows it when hidden, hides it when shown
 */
public class ShowIntermediateProgressEvent {
}
