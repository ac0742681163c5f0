package de.lorvenix.gba.component.bonuscampaign;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of a component module that is not part of this build.
 */
public class BonusCampaignFragment2 extends GbaFragment {
}
