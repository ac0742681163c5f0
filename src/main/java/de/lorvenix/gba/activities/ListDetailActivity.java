/*
 * Shows an empty full-screen frame as its whole content and takes its title from the serialized
 * ListEntry extra. The frame is exposed so other code can fill it.
 */
package de.lorvenix.gba.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import de.lorvenix.portal.dto.component.ListEntry;

/**
 * Detail view of a list entry (extra "listEntry").
 */
public class ListDetailActivity extends AppCompatActivity {
    private FrameLayout fullscreenContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreenContainer = new FrameLayout(this);
        setContentView(fullscreenContainer);
        ListEntry entry = (ListEntry) getIntent().getSerializableExtra("listEntry");
        // Without the extra, the title stays at its default.
        if (entry != null) {
            setTitle(entry.getTitle());
        }
    }

    public FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }
}
