package de.lorvenix.gba;

/**
 * Version facts of the app frame.
 */
public class Build {
    /** version of the native bridge offered to pages (the V2 calls) */
    public static final int VERSION_NUMBER = 2;

    static long buildNumber;

    public static String getBuildInfo() {
        return "(Build " + buildNumber + ")";
    }
}
