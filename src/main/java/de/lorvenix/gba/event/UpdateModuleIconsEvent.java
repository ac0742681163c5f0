package de.lorvenix.gba.event;

/**
 * Signals that the menu icons have been loaded and can be shown
 */
public class UpdateModuleIconsEvent {
}
