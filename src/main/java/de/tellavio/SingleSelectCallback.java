package de.tellavio;

import android.content.DialogInterface;

/**
 * Callback for the item picked in a single choice dialog
 */
public interface SingleSelectCallback {

    void selected(DialogInterface dialog, int index, String text);
}
