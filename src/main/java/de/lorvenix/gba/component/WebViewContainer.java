package de.lorvenix.gba.component;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.lorvenix.gba.GbaFragment;

import java.util.List;

/**
 * A screen that shows its content in a web view configured by the WebViewCofigurer.
 */
public interface WebViewContainer {
    WebView getWebView();

    /** cookies for this content, or null */
    List<String> getContextCookies();

    /** true when the back press went back in the web view */
    boolean handleBackPressed();

    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);

    default void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    default void onHideCustomView() {
    }

    default GbaFragment getFragment() {
        return this instanceof GbaFragment ? (GbaFragment) this : null;
    }
}
