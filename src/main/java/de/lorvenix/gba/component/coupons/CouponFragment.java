package de.lorvenix.gba.component.coupons;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class CouponFragment extends GbaFragment {
}
