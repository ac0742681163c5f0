package de.lorvenix.gba.event;

/**
 * Event for a login that waits for the user's confirmation, with its message and confirmation url
 */
public class LoginConfirmationRequest {
    private String message;
    private String url;

    public LoginConfirmationRequest(String message, String url) {
        this.message = message;
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
