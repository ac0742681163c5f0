package de.lorvenix.gba.component.gallery;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class GalleryFragment2 extends GbaFragment {
}
