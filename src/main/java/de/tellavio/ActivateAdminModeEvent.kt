package de.tellavio

/**
 * Switches the admin mode on (activate = true) or off.
 */
class ActivateAdminModeEvent(val activate: Boolean)
