package de.tellavio;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Callback for the text entered in an input dialog
 */
public interface InputCallback {

    void onInput(MaterialDialog dialog, CharSequence text);
}
