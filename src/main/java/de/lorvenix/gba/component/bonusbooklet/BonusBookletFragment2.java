package de.lorvenix.gba.component.bonusbooklet;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class BonusBookletFragment2 extends GbaFragment {
}
