/*
 * Callback that dismisses its stored dialog, ignoring the one passed in.
 */
package de.lorvenix.gba.navigation

import com.afollestad.materialdialogs.MaterialDialog

internal class DismissDialogAction(val dialog: MaterialDialog) : (MaterialDialog) -> Unit {

  override fun invoke(it: MaterialDialog) {
    dialog.dismiss()
  }
}
