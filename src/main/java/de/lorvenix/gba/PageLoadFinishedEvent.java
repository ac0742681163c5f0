package de.lorvenix.gba;

import android.webkit.WebView;

/**
 * A web view has finished loading a page.
 */
public class PageLoadFinishedEvent {
    public final WebView webView;
    public final String url;

    public PageLoadFinishedEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
