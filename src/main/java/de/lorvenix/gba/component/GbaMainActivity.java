package de.lorvenix.gba.component;

/**
 * A main screen of the app.
 */
public interface GbaMainActivity {
    /** starts the app over at the splash screen and ends this process */
    void resetMenuIndexAndKillYourself();
}
