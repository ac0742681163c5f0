package de.lorvenix.gba.event;

/**
 * Request to load the menu icons of the components
 */
public class LoadModuleIconsEvent {
}
