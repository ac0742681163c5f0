/*
 * Builds and shows Android dialogs in a shared style. Each MaterialDialog method applies an
 * optional icon, a 16 dp corner radius, the title and an optional message, then adds buttons, a
 * list, a custom view or an input field, and calls show() last. Taps and choices come back through
 * callback interfaces, so callers get results asynchronously rather than as return values. The
 * class keeps no state, and each call creates a new dialog.
 */
package de.tellavio

import android.content.Context
import android.text.InputType
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.checkAllItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.uncheckAllItems

class DialogHelper {

    /**
     * Shows an informational dialog with one button; tapping it passes the dialog to
     * positiveCallback, and the library's default auto-dismiss then closes it.
     */
    fun showSingle(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        positiveText: String,
        positiveCallback: DialogClickCallback
    ) {
        val dialogBuilder = MaterialDialog(ctx)

        if (iconRes != null) {
            dialogBuilder.icon(iconRes)
        }

        dialogBuilder.cornerRadius(16f)

        dialogBuilder.title(text = title)

        // With a null message, only the title appears above the button.
        if (message != null) {
            dialogBuilder.message(text = message)
        }

        dialogBuilder.positiveButton(text = positiveText, click = { positiveCallback.onClick(it) })

        dialogBuilder.show()
    }


    /**
     * Lists the items as radio buttons in an appcompat AlertDialog rather than a MaterialDialog;
     * each tap reports the dialog, the tapped index and that item's text, and the dialog stays
     * open until the callback or the user closes it.
     */
    fun showSingleChoiceDialogClassic(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        items: List<CharSequence>,
        singleSelectCallback: SingleSelectCallback
    ) {
        val dialogBuilder = AlertDialog.Builder(ctx)

        dialogBuilder.setTitle(title)

        if (iconRes != null) {
            dialogBuilder.setIcon(iconRes)
        }

        // A checked index of -1 starts with nothing selected; for items ["A", "B"], tapping the
        // second calls selected(di, 1, "B").
        dialogBuilder.setSingleChoiceItems(items.toTypedArray(), -1) { di, i ->
            singleSelectCallback.selected(di, i, items.toTypedArray()[i].toString())
        }

        dialogBuilder.show()
    }


    fun showMultiChoiceDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        items: List<CharSequence>,
        initialSelection: List<Int>,
        buttonText: String,
        multiSelectCallback: MultiSelectCallback
    ) {
        // The list extension takes the initial selection as an IntArray; for example, listOf(0, 2)
        // checks the first and third items when the dialog opens.
        val initialIndices: IntArray = initialSelection.toIntArray()

        val dialogBuilder = MaterialDialog(ctx)

        if (iconRes != null) {
            dialogBuilder.icon(iconRes)
        }

        dialogBuilder.cornerRadius(16f)

        // Button taps no longer close the dialog, so "Alle" and "Keine" can check or uncheck every
        // item while it stays open; the positive button closes it itself.
        dialogBuilder.noAutoDismiss()

        dialogBuilder.title(text = title)

        if (message != null) {
            dialogBuilder.message(text = message)
        }

        // Because the library waits for the positive button by default, the callback receives the
        // checked indices and items when buttonText is tapped, not on each checkbox change.
        dialogBuilder.listItemsMultiChoice(
            items = items,
            initialSelection = initialIndices,
            selection = { dialog, indices, selectedItems ->
                multiSelectCallback.selected(dialog, indices, selectedItems)
            }
        )

        dialogBuilder.neutralButton(text = "Alle", click = { it.checkAllItems() })
        dialogBuilder.negativeButton(text = "Keine", click = { it.uncheckAllItems() })
        // This is the only button that closes the dialog, since noAutoDismiss was set above.
        dialogBuilder.positiveButton(text = buttonText, click = { it.dismiss() })

        dialogBuilder.show()
    }


    /**
     * Shows a two-button confirmation; each button passes the dialog to its own callback, and the
     * default auto-dismiss then closes it.
     */
    fun showYesNoDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        positiveText: String,
        negativeText: String,
        positiveCallback: DialogClickCallback,
        negativeCallback: DialogClickCallback
    ) {
        val dialogBuilder = MaterialDialog(ctx)

        if (iconRes != null) {
            dialogBuilder.icon(iconRes)
        }

        dialogBuilder.cornerRadius(16f)

        dialogBuilder.title(text = title)

        if (message != null) {
            dialogBuilder.message(text = message)
        }

        dialogBuilder.positiveButton(
            text = positiveText,
            click = { positiveCallback.onClick(it) }
        )

        dialogBuilder.negativeButton(
            text = negativeText,
            click = { negativeCallback.onClick(it) }
        )

        dialogBuilder.show()
    }


    /**
     * Ein Eingabedialog, der anstelle der Standardansichten ein eigenes "View" anzeigt
     * Siehe hierzu: fun Dialog.customView( ...
     */
    fun showCustomViewDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        view: View? = null,
        positiveText: String,
        negativeText: String,
        positiveCallback: DialogClickCallback,
        negativeCallback: DialogClickCallback
    ) {
        val dialogBuilder = MaterialDialog(ctx)

        if (iconRes != null) {
            dialogBuilder.icon(iconRes)
        }

        dialogBuilder.cornerRadius(16f)

        dialogBuilder.title(text = title)

        if (message != null) {
            dialogBuilder.message(text = message)
        }

        // With a null view, the dialog shows only the title, the message and both buttons.
        if (view != null) {
            dialogBuilder.customView(
                view = view,
                dialogWrapContent = false
            )
        }

        dialogBuilder.positiveButton(text = positiveText, click = { positiveCallback.onClick(it) })
        dialogBuilder.negativeButton(text = negativeText, click = { negativeCallback.onClick(it) })

        dialogBuilder.show()
    }


    /**
     * Ein Eingabedialog für eine PIN
     */
    fun showPinDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        inputCallback: InputCallback
    ) {
        val dialogBuilder = MaterialDialog(ctx)

        if (iconRes != null) {
            dialogBuilder.icon(iconRes)
        }

        dialogBuilder.cornerRadius(16f)

        dialogBuilder.title(text = title)
        if (message != null) {
            dialogBuilder.message(text = message)
        }

        // Combining TYPE_CLASS_TEXT with the password variation masks the typed characters;
        // allowEmpty false keeps the positive action disabled while the field is empty, and the
        // entered text reaches inputCallback together with the dialog.
        dialogBuilder.input(
            hint = null,
            prefill = null,
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD.or(InputType.TYPE_CLASS_TEXT),
            maxLength = null,
            allowEmpty = false,
            callback = { dialog, text -> inputCallback.onInput(dialog, text) })

        dialogBuilder.show()
    }

}
