/*
 * Sets up a WebView for the app's web content. If a ProjectSpecification is stored, it first
 * writes appId, deviceId and token cookies for the server URL and, when one is set, for the
 * trusted server. It then applies JavaScript, storage, zoom and cache settings. A WebChromeClient
 * handles geolocation prompts, file choosers and full-screen views, and a WebViewClient routes
 * special URLs, serves bundled libraries from assets and shows an error page. The shared
 * WebViewJavascriptInterface is bound as "App", and configureWebViewWithDefaults is the short
 * entry point that looks up the network state itself.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.tellavio.webview.TellavioWebViewBridge;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewCofigurer {

    // Libraries served from the app's assets instead of being loaded over the network
    static List<String> embeddedAssets = Arrays.asList("jquery.mobile-1.4.5.min.css", "jquery.mobile-1.4.5.min.js", "jquery.ui.touch-punch.min.js", "jquery-3.4.1.min.js");

    /**
     * Fetches the active network, configures the container's WebView with built-in zoom and wide
     * viewport both off, and returns that WebView's settings so the caller can adjust them
     * further.
     */
    public static WebSettings configureWebViewWithDefaults(final Activity activity, WebViewContainer webViewContainer) {

        // The cast requires the application object to be a GbaApplication; any other Application
        // class would throw ClassCastException here.
        GbaApplication myApplication = (GbaApplication) activity.getApplicationContext();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; configureWebView treats null as offline when it picks
        // the final cache mode.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();


        configureWebView(networkInfo, myApplication, activity, webViewContainer, false, false);

        WebView webView = webViewContainer.getWebView();

        //Einstellungen
        return webView.getSettings();
    }

    /**
     * Cookies are written before any settings or clients, so they are in the store before the
     * caller loads a page. networkInfo decides the final cache mode at the very end and overrides
     * the earlier weAreOnline check.
     */
    public static void configureWebView(NetworkInfo networkInfo, final GbaApplication myApplication, final Activity activity, WebViewContainer webViewContainer, boolean buildInZoomSupport, boolean useWideViewPort) {
        WebView webView = webViewContainer.getWebView();

        // Without a stored specification no cookies are set at all, but every WebView setting
        // below is still applied.
        ProjectSpecification projectSpecification = Paper.book("global").read("ProjectSpecification", null);
        if (projectSpecification != null) {
            try {
                URL baseUrl = new URL(myApplication.getServerUrl());
                Date expiryDate = new Date(System.currentTimeMillis() + 30 * 60 * 1000);
                String deviceId = myApplication.getTellavioDeviceId();
                // Every cookie here uses the form "name=value; domain=H; path=/", where H is the
                // host of the URL it is stored for, so it is sent for every path on that host.
                String appIdCookie = "appId=" + projectSpecification.getName() + "; " +
                        "domain=" + baseUrl.getHost() + "; " +
                        "path=" + "/";

                String deviceIdCookie = "deviceId=" + deviceId + "; " +
                        "domain=" + baseUrl.getHost() + "; " +
                        "path=" + "/";

                // createInstance has to run before CookieSyncManager.getInstance() in the sync
                // call below, which throws IllegalStateException if no instance exists.
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies can only be enabled per WebView from API 21 on; older
                    // versions skip this.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                cookieManager.setCookie(baseUrl.toString(), appIdCookie);
                cookieManager.setCookie(baseUrl.toString(), deviceIdCookie);
                // Reads from Paper's default book, not from the "global" book that holds the
                // specification.
                DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
                if (deviceInfo != null) {
                    if (deviceInfo.getConnectToken() != null) {
                        String connectTokenCookie = "connectToken=" + deviceInfo.getConnectToken() + "; " +
                                "domain=" + baseUrl.getHost() + "; " +
                                "path=" + "/";
                        cookieManager.setCookie(baseUrl.toString(), connectTokenCookie);
                    }
                }
                // If the trusted server URL is malformed, the MalformedURLException jumps to the
                // catch. The base-server cookies are already set by then, but the context cookies
                // and the sync are skipped.
                if (myApplication.getTrustedServer() != null) {
                    URL trustedUrl = new URL(myApplication.getTrustedServer());
                    String trustedDeviceIdCookie = "deviceId=" + deviceId + "; " +
                            "domain=" + trustedUrl.getHost() + "; " +
                            "path=" + "/";
                    cookieManager.setCookie(myApplication.getTrustedServer(), trustedDeviceIdCookie);
                    String trustedAppIdCookie = "appId=" + projectSpecification.getName() + "; " +
                            "domain=" + trustedUrl.getHost() + "; " +
                            "path=" + "/";
                    cookieManager.setCookie(myApplication.getTrustedServer(), trustedAppIdCookie);
                    if (deviceInfo != null) {
                        if (deviceInfo.getWebToken() != null) {
                            String webTokenCookie = "webToken=" + deviceInfo.getWebToken().getTokenValue() + "; " +
                                    "domain=" + trustedUrl.getHost() + "; " +
                                    "path=" + "/";
                            // The trusted server receives the webToken value, while the base
                            // server receives the connectToken.
                            cookieManager.setCookie(myApplication.getTrustedServer(), webTokenCookie);
                        }
                    }
                }

                if (webViewContainer.getContextCookies() != null) {
                    // Each context cookie is expected as a bare "name=value" string, because
                    // domain and path are appended here for the base host only.
                    for (String cookieString : webViewContainer.getContextCookies()) {
                        String contextCookie = cookieString + "; " +
                                "domain=" + baseUrl.getHost() + "; " +
                                "path=" + "/";
                        cookieManager.setCookie(baseUrl.toString(), contextCookie);
                    }
                }
                // Pushes the queued cookies to storage so they are in place before the first
                // request.
                CookieSyncManager.getInstance().sync();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(buildInZoomSupport);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        // The app cache lives in the application's cache directory.
        webView.getSettings().setAppCachePath(myApplication.getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // This offline fallback is only provisional, because the networkInfo check at the end of
        // the method sets the cache mode again.
        if (!myApplication.weAreOnline())
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setUseWideViewPort(useWideViewPort);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDatabaseEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http subresources on https pages from API 21 on.
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
                                       @Override
                                       public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
                                           // With the permission already granted, the origin is
                                           // allowed without being retained (the third argument is
                                           // false), so the prompt can return on a later request.
                                           if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                               // Already have permission, do the thing
                                               callback.invoke(origin, true, false);
                                           } else {
                                               // The callback is not invoked here. It and the
                                               // origin are kept in MainActivity4's static fields
                                               // so they remain reachable once the permission
                                               // request made with LOCATION_PERMISSION as its
                                               // request code has its answer.
                                               MainActivity4.activeLocationPermissionsCallback = callback;
                                               MainActivity4.activeLocationOrigin = origin;
                                               // Do not have permissions, request them now
                                               EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt",
                                                       TellavioWebViewBridge.LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
                                           }

                                       }

                                       @Override
                                       public void onGeolocationPermissionsHidePrompt() {
                                           super.onGeolocationPermissionsHidePrompt();
                                       }

                                       // For Android >= 5.0
                                       @Override
                                       public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                                           // Depends on WebViewJavascriptInterface.instance
                                           // already being set by the getInstance call at the end
                                           // of this method. Returning true tells the WebView that
                                           // the app will deliver the result to filePathCallback
                                           // itself.
                                           WebViewJavascriptInterface.instance.showFileChooser(filePathCallback);
                                           // Sets the application's activity-started flag before
                                           // the chooser activity opens, as the camera and
                                           // image-picker paths also do.
                                           myApplication.setActivityStarted(true);
                                           return true;
                                       }

                                       public void onShowCustomView(View view, CustomViewCallback callback) {
                                           // Full-screen views, such as video, are handed to the
                                           // container to show and hide.
                                           webViewContainer.onShowCustomView(view, callback);
                                       }

                                       public void onHideCustomView() {
                                           webViewContainer.onHideCustomView();
                                       }

                                   }

        );
        // This is a static, process-wide switch: remote debugging is on for every WebView exactly
        // when the FLAG_DEBUGGABLE bit is set in the app's flags.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Hides the global progress indicator and then announces the finished URL on the
                // application event bus.
                myApplication.showGlobalProgress(false);
                myApplication.getEventBus().post(new PageLoadFinishedEvent(webView, url));
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                webViewContainer.onReceivedHttpAuthRequest(view, handler, host, realm);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that SpecialUrlHandler accepts are never loaded by the WebView (true is
                // returned). If handle returns true, the current page is reloaded instead. Any
                // other URL returns false, so the WebView loads it normally.
                if (SpecialUrlHandler.canHandle(url)) {
                    boolean loadOriginal = SpecialUrlHandler.handle(url, view.getTitle(), activity, view);
                    if (loadOriginal) {
                        view.reload();
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Runs for every resource request and logs each URL it checks.
                Log.d("WebView", "checking if url is known: " + url);
                WebResourceResponse wrr = null;
                try {
                    for (String asset : WebViewCofigurer.embeddedAssets) {
                        // Matches on the end of the URL, so a URL ending in jquery-3.4.1.min.js is
                        // served from the bundled asset, while the same file followed by a query
                        // string is not matched and loads from the network.
                        if (url.endsWith(asset)) {
                            Log.d("WebView", "using embedded version: " + asset);
                            String contentType = "application/javascript";
                            // Only names ending in "css" get text/css; every other bundled file is
                            // served as application/javascript.
                            if (asset.endsWith("css")) {
                                contentType = "text/css";
                            }
                            wrr = new WebResourceResponse(contentType, "utf-8",
                                    myApplication.getAssets().open(asset));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // If the asset cannot be opened, wrr stays null and the WebView falls back to
                    // loading the URL from the network.
                    Log.e("WebView", "problem loading embedded resource", e);
                }
                return wrr;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // A cleartext (plain HTTP) refusal only shows a toast and leaves the current page
                // as it is; every other error replaces the page with the bundled
                // Verbindungsprobleme.html from the assets.
                if (description != null && description.startsWith("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                    Toast.makeText(activity, "HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", Toast.LENGTH_LONG).show();
                } else {
                    view.loadUrl("file:///android_asset/Verbindungsprobleme.html");
                }
            }

        });

        // Drops whatever object was bound as "App" before binding the singleton. getInstance
        // re-points that singleton at this activity and WebView, so only the most recently
        // configured WebView receives its callbacks.
        webView.removeJavascriptInterface("App");
        webView.addJavascriptInterface(WebViewJavascriptInterface.getInstance(myApplication, activity, webView), "App");
        // Final cache decision: with an active connection, pages skip the cache and the app cache
        // may grow to 8 * 1024 * 1024 = 8,388,608 bytes. With no network, or null networkInfo,
        // cached copies are used first.
        if (networkInfo != null && networkInfo.isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }
}
