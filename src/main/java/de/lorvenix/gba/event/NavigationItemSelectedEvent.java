package de.lorvenix.gba.event;

import de.lorvenix.gba.navigation.NavigationItem;

/**
 * Event for a navigation item that has been selected
 */
public class NavigationItemSelectedEvent {
    private NavigationItem item;

    public NavigationItemSelectedEvent(NavigationItem item) {
        this.item = item;
    }

    public NavigationItem getItem() {
        return item;
    }
}
