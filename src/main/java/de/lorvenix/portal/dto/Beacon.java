package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * An iBeacon of the app, known by its uuid, major and minor version
 */
public class Beacon implements Serializable {
    private String id;
    private String uuid;
    private int majorVersion;
    private int minorVersion;

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
