package de.lorvenix.gba.event;

/**
 * Event for a confirmed login, carrying the related url
 */
public class LoginConfirmation {
    private String url;
    public LoginConfirmation(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
