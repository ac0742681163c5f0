package de.lorvenix.gba.event;

/**
 * To toggle the info menu button
 */
public class ToggleInfoMenuButton {
}
