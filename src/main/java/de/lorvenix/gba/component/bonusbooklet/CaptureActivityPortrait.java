package de.lorvenix.gba.component.bonusbooklet;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Code scanner in portrait orientation (set in the manifest).
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
