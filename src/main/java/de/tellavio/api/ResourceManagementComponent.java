/*
 * Holds a resource-management component's signed URL, JWT token and token validity as read-only
 * values, plus a URL that can also be set, on top of Component.
 */
package de.tellavio.api;

public class ResourceManagementComponent extends Component {
    private String signedUrl;
    private String jwtToken;
    private long jwtTokenValidity;
    private String url;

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
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
