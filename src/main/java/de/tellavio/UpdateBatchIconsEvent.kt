package de.tellavio

/**
 * Holds no fields. Signals that the badge counts changed and the menu badges are to be redrawn.
 */
class UpdateBatchIconsEvent()
