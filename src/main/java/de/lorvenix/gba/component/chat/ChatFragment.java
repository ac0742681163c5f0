package de.lorvenix.gba.component.chat;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class ChatFragment extends GbaFragment {
}
