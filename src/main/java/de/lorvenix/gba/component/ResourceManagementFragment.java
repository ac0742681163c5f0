/*
 * Shows a resource-management page in a WebView. onViewCreated configures the WebView and requests
 * the component for componentRef, the app id and the device id. A non-null response body is posted
 * on the event bus and delivered back to onEventMainThread, which stores it and loads its signed
 * URL. The WebViewContainer callbacks do little: no cookies are supplied, and custom views, HTTP
 * auth and back presses are not handled.
 */
package de.lorvenix.gba.component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.tellavio.api.ResourceManagementComponent;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.tellavio.webview.WebViewCofigurer;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment to view the Resource Management app in a web view
 */
public class ResourceManagementFragment extends GbaFragment  implements WebViewContainer {

    /**
     * Holds the last component received, though only its signed URL is used.
     */
    private ResourceManagementComponent resourceManagementComponent;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resourcemanangement_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webview);
        // getActiveNetworkInfo() returns null when no network is active, and that null is passed
        // to the configurer unchanged.
        WebViewCofigurer.configureWebView(((ConnectivityManager) getActivity().getSystemService(
                        Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo(), application, getActivity(), ResourceManagementFragment.this, true,
                true);

        Tellavio.getTellavioAPI().loadResourceManagementComponent(componentRef, application.getAppId(), application.getTellavioDeviceId()).enqueue(new Callback<ResourceManagementComponent>() {
            @Override
            public void onResponse(Call<ResourceManagementComponent> call, Response<ResourceManagementComponent> response) {
                // body() is null for non-2xx responses and is not posted.
                // Network failures are silently ignored, leaving the WebView blank.
                ResourceManagementComponent resManager = response.body();
                if (resManager != null) {
                    // The load goes through the event bus instead of happening here, so
                    // onEventMainThread performs it on the main thread.
                    application.getEventBus().post(resManager);
                }
            }

            @Override
            public void onFailure(Call<ResourceManagementComponent> call, Throwable t) {

            }
        });

    }

    /**
     * Needs webView, which onViewCreated assigns before it starts the request that leads to this
     * event.
     */
    public void onEventMainThread(final ResourceManagementComponent resourceManagementComponent) {
        ResourceManagementFragment.this.resourceManagementComponent = resourceManagementComponent;
        webView.loadUrl(resourceManagementComponent.getSignedUrl());
    }

    @Override
    public List<String> getContextCookies() {
        // Returns null rather than a list.
        return null;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public boolean handleBackPressed() {
        // Returning false leaves the back press to the caller.
        return false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

    }
}
