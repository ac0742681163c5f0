/*
 * Writes identification and auth cookies into the shared Android CookieManager so that pages
 * loaded in the WebView carry them. updateCookies reads the project specification from the Paper
 * book "global" and parses the app's server URL. It then sets appId, deviceId, analytics,
 * connect-token, trusted-server and caller-supplied cookies for the server host, the fixed webapp
 * hosts and the CDN, calls updateJWT for the jwt cookies, and flushes. Every cookie string ends
 * with a domain, path=/ and the shared Max-Age suffix. All URL parsing goes through getURL, so a
 * malformed server, CDN or trusted-server URL stops the update with an unchecked exception.
 */
package de.tellavio.webview;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CookiesConfigurer {
    /**
     * Cookie lifetime in seconds: 3600 * 8 = 28800, which is eight hours.
     */
    public final static int max_age_seconds = 3600 * 8;

    /**
     * Appended as the last attribute of every cookie built here, giving "; Max-Age = 28800".
     */
    static String maxAge = "; Max-Age = " + max_age_seconds;

    public static void updateCookies(GbaApplication app, WebView webView, List<String> additionalCookies) {
        // Without a stored specification the method returns before any cookie is set or flushed,
        // so existing cookies stay as they were.
        ProjectSpecification projectSpecification = Paper.book("global").read("ProjectSpecification", null);
        if (projectSpecification == null) {
            return;
        }
        URL url = getURL(app.getServerUrl());

        String devId = app.getTellavioDeviceId();
        String appId = "appId=" + projectSpecification.getName() + "; domain=" + url.getHost() + "; path=/" + maxAge;
        String deviceId = "deviceId=" + devId + "; domain=" + url.getHost() + "; path=/" + maxAge;
        String deviceIdForCDN = "deviceId=" + devId + "; domain=cdn.webapp-host.example; path=/" + maxAge;
        String deviceIdForApplication= "deviceId=" + devId + "; domain=application.webapp-host.example; path=/" + maxAge;
        String sessionDomain = url.getHost();

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());


        CookieManager cookieManager = CookieManager.getInstance();
        // Lets the WebView accept and send cookies for hosts other than the page's own, which the
        // CDN and application-host cookies below rely on.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        String serverUrl = url.toString();
        cookieManager.setCookie(serverUrl, appId);
        cookieManager.setCookie(serverUrl, deviceId);
        final String serverUrlForCDN = "https://cdn.webapp-host.example";
        cookieManager.setCookie(serverUrlForCDN, deviceIdForCDN);
        final String serverUrlForApplicationDomain = "https://application.webapp-host.example";
        cookieManager.setCookie(serverUrlForApplicationDomain, deviceIdForApplication);
        cookieManager.setCookie(serverUrlForCDN, appId);
        cookieManager.setCookie("https://chat-develop.webapp-host.example", "appId=" + projectSpecification.getName() + "; domain=chat-develop.webapp-host.example; path=/" + maxAge);
        cookieManager.setCookie("https://chat-develop.webapp-host.example", "deviceId=" + devId + "; domain=chat-develop.webapp-host.example; path=/" + maxAge);



        //send analytics page id
        int analyticsPageId = app.getAnalyticsPageId();
        // In the preview app any page id above 1 becomes 3, so 7 becomes 3. An id of 0 or 1 stays
        // as it is, and the analytics cookies are then skipped entirely.
        if (app.isPreviewApp() && analyticsPageId > 1) {
            analyticsPageId = 3;
        }

        if (analyticsPageId > 1) {
            String analyticsIdCookieString = "analyticsPageId=" + analyticsPageId + "; domain=webapp-host.example; path=/" + maxAge;
            String analyticsCDNIdCookieString = "analyticsPageId=" + analyticsPageId + "; domain=cdn.webapp-host.example; path=/" + maxAge;
            String analyticsApplicationIdCookieString = "analyticsPageId=" + analyticsPageId + "; domain=application.webapp-host.example; path=/" + maxAge;
            cookieManager.setCookie(serverUrl, analyticsIdCookieString);
            cookieManager.setCookie(serverUrlForCDN, analyticsCDNIdCookieString);
            cookieManager.setCookie(serverUrlForApplicationDomain, analyticsApplicationIdCookieString);
        }

        DeviceInfo deviceInfo = app.getDeviceInfo();
        // The connect token is set only for the server host, and only when device info and its
        // token are both present.
        if (deviceInfo != null && deviceInfo.getConnectToken() != null) {

            cookieManager.setCookie(serverUrl, "connectToken=" + deviceInfo.getConnectToken() + "; domain=" + url.getHost() + "; path=/" + maxAge);
        }


        if (StringUtils.isNotEmpty(app.getTrustedServer())) {
            String trusted = app.getTrustedServer();
            List<String> trustedList = new ArrayList();
            if (trusted.contains(",")) {
                String[] servers = trusted.split(",");
                trustedList.addAll(Arrays.asList(servers));
            } else {
                trustedList.add(trusted);
            }

            for (String trustedServer : trustedList) {
                trustedServer = trustedServer.trim();
                URL trustedUrl = getURL(trustedServer);

                cookieManager.setCookie(trustedServer, "deviceId=" + devId + "; domain=" + trustedUrl.getHost() + "; path=/" + maxAge);
                cookieManager.setCookie(trustedServer, "appId=" + projectSpecification.getName() + "; domain=" + trustedUrl.getHost() + "; path=/" + maxAge);
                if (deviceInfo != null && deviceInfo.getWebToken() != null) {
                    cookieManager.setCookie(trustedServer, "webToken=" + deviceInfo.getWebToken().getTokenValue() + "; domain=" + trustedUrl.getHost() + "; path=/" + maxAge);
                }
                cookieManager.setCookie(trustedServer,  "tellavio_auth=" + app.getJwtToken().getToken() + "; domain=" + trustedUrl.getHost() + "; path=/" + maxAge);
            }
        }


        // A null token value makes updateJWT return without setting any jwt cookie.
        String jwtTokenValue = app.getJwtToken().getToken();

        final URL cdnUrl = getURL(app.getCDNRootUrl());
        //set for default domain
        updateJWT(app, cookieManager, jwtTokenValue);


        if (additionalCookies != null) {
            Iterator<String> iterator = additionalCookies.iterator();

            while (iterator.hasNext()) {
                String cookieToAdd = iterator.next();
                cookieToAdd = cookieToAdd + "; domain=" + url.getHost() + "; path=/" + maxAge;

                cookieManager.setCookie(serverUrl, cookieToAdd);
                // Each extra cookie, expected as name=value, gets the server host's domain and is
                // set against both the server URL and the CDN root URL.
                cookieManager.setCookie(cdnUrl.toString(), cookieToAdd);
            }
        }
        // Writes the in-memory cookie store to persistent storage so the values survive the
        // process.
        cookieManager.flush();
    }

    /**
     * Can also be called on its own to refresh only the jwt cookies; a null token does nothing.
     * The cookie for the CDN root URL carries the server host as its domain, while the three fixed
     * API and application hosts each get their own domain.
     */
    public static void updateJWT(GbaApplication app, CookieManager cookieManager, String jwtTokenValue) {
        if (jwtTokenValue == null) {
            return;
        }
        final URL cdnUrl = getURL(app.getCDNRootUrl());


        final URL url = getURL(app.getServerUrl());

        cookieManager.setCookie(cdnUrl.toString(), "jwt=" + jwtTokenValue + "; domain=" + url.getHost() + "; path=/" + maxAge);

        cookieManager.setCookie("https://api-develop.webapp-host.example", "jwt=" + jwtTokenValue + "; domain=api-develop.webapp-host.example; path=/" + maxAge);
        cookieManager.setCookie("https://application-develop.webapp-host.example", "jwt=" + jwtTokenValue + "; domain=application-develop.webapp-host.example; path=/" + maxAge);
        cookieManager.setCookie("https://api.webapp-host.example", "jwt=" + jwtTokenValue + "; domain=api.webapp-host.example; path=/" + maxAge);
    }

    /**
     * Turns a MalformedURLException into a RuntimeException, so callers need no checked handling,
     * but a bad URL ends the whole cookie update.
     */
    private static URL getURL(String serverUrl) {
        try {
            return new URL(serverUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
