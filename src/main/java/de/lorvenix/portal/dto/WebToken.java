package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * Token that logs the device in to the web pages of the server
 */
public class WebToken implements Serializable {
    private String tokenValue;

    public String getTokenValue() {
        return tokenValue;
    }
}
