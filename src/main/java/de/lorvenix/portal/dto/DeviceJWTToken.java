package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * JWT the server issues for this device
 */
public class DeviceJWTToken implements Serializable {
    private String token;

    public String getToken() {
        return token;
    }
}
