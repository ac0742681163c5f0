package de.tellavio.component.member;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class UserProfileFragment extends GbaFragment {
}
