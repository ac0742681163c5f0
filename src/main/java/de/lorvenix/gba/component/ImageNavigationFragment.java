package de.lorvenix.gba.component;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class ImageNavigationFragment extends GbaFragment {
}
