package de.lorvenix.gba.component.itemtracker;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build; its location flag and event are shared.
 */
public class GoogleMapsBasedItemTrackerFragment extends GbaFragment {
    /** true while the item tracker wants location updates */
    public static boolean listeningToLocationUpdates;

    /** background location access has been granted */
    public static class BackgroundLocationAccessGranted {
    }
}
