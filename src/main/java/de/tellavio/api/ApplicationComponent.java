/*
 * Data holder that adds to Component a signed URL, a JWT token with its validity value, and a page
 * URL and help-page URL; only the two URLs have setters.
 */
package de.tellavio.api;

public class ApplicationComponent extends Component {
    private String signedUrl;
    private String jwtToken;

    private String url;
    private String helpPageUrl;
    private long jwtTokenValidity;

    public String getSignedUrl() {
        return signedUrl;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public long getJwtTokenValidity() {
        return jwtTokenValidity;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHelpPageUrl() {
        return helpPageUrl;
    }

    public void setHelpPageUrl(String helpPageUrl) {
        this.helpPageUrl = helpPageUrl;
    }
}
