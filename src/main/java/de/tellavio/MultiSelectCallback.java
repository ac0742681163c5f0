package de.tellavio;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

/**
 * Callback for the items checked in a multi choice dialog
 */
public interface MultiSelectCallback {

    void selected(MaterialDialog dialog, int[] indices, List<CharSequence> items);
}
