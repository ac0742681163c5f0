package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * A push message to show to the user
 */
public class PushNotification implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }
}
