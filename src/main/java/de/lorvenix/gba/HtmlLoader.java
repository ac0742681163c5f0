package de.lorvenix.gba;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Loads a page into a web view, fresh from the server or from the cache where one is kept.
 */
public class HtmlLoader {
    public void load(WebView webView, String url, boolean forceReload) {
        webView.getSettings().setCacheMode(forceReload ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(url);
    }
}
