package de.tellavio;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Callback for a button of a dialog; implementers write click, DialogHelper calls onClick
 */
public interface DialogClickCallback {

    void click(MaterialDialog dialog);

    default void onClick(MaterialDialog dialog) {
        click(dialog);
    }
}
