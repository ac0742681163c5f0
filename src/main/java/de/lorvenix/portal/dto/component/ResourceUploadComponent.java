package de.lorvenix.portal.dto.component;

import java.io.Serializable;

/**
 * A resource upload component: the page to upload with and its help page
 */
public class ResourceUploadComponent implements Serializable {
    private String url;
    private String htmlHelpUrl;

    public String getUrl() {
        return url;
    }

    public String getHtmlHelpUrl() {
        return htmlHelpUrl;
    }
}
