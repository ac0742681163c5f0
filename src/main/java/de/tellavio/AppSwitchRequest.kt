package de.tellavio

import de.lorvenix.gba.component.GbaMainActivity

/**
 * Request to switch to another app, given by its group id and portal app name, from the given main activity.
 */
class AppSwitchRequest(
    val groupId: String?,
    val portalAppName: String?,
    val aosIconUrl: String?,
    val activity: GbaMainActivity?
)
