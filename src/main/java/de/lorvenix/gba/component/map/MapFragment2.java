package de.lorvenix.gba.component.map;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class MapFragment2 extends GbaFragment {
}
