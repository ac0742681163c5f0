package de.lorvenix.gba.component.twoshot;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class TwoShotImageFragment extends GbaFragment {
}
