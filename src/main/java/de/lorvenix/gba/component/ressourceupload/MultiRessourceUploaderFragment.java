/*
 * Shows a resource-upload web page in a WebView and adds a help item to the options menu. When the
 * view is created, the WebView is configured and the component named by componentRef is fetched
 * asynchronously. The response body is posted on the application event bus, and it comes back to
 * the ResourceUploadComponent handler, which stores the help URL and loads the component URL. The
 * help menu item opens that stored URL in OpenLinkActivity. Back presses walk the WebView history
 * first, and internal open-URL events load into the same WebView.
 */
package de.lorvenix.gba.component.ressourceupload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import de.tellavio.webview.WebViewCofigurer;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.event.OpenUrlInternalEvent;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiRessourceUploaderFragment extends GbaFragment implements WebViewContainer {

    /**
     * Assigned in onViewCreated; the back handling and both event handlers dereference it, so they
     * assume the view already exists.
     */
    private WebView webView;
    /**
     * Replaced by the component's help URL when the component event arrives; until then the help
     * item passes this initial value as its link.
     */
    String helpPageUrl = "";

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu for this fragment, so the
        // help item would never be added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.resourcemanangement_layout, container, false);
        application.getEventBus().post(this);

        return v;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webview);
        // getActiveNetworkInfo returns null when there is no active network; the value is handed
        // to the configurer unchanged.
        final NetworkInfo ni = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        WebViewCofigurer.configureWebView(ni, application, getActivity(), this, true, true);
        // The request runs asynchronously and a non-null body is re-posted on the event bus rather
        // than used here, so the page is loaded by the ResourceUploadComponent handler below; a
        // failure or empty body leaves the WebView without a page.
        Tellavio.getTellavioAPI().loadResourceUploadComponent(componentRef).enqueue(new Callback<ResourceUploadComponent>() {
            @Override
            public void onResponse(final Call<ResourceUploadComponent> call, final Response<ResourceUploadComponent> response) {
                if (response.body() != null) {
                    application.getEventBus().post(response.body());
                }
            }

            @Override
            public void onFailure(final Call<ResourceUploadComponent> call, final Throwable t) {
            }
        });
    }

    MenuItem helpMenuItem;
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Uses the dark icon when the application inverts icons, otherwise the white icon, which
        // is also tinted white further down.
        int imageResId = R.drawable.ic_info_outline_white_48dp;
        if (application.isInvertedIcons()) {
            imageResId =  R.drawable.outline_info_black_48dp;
        }

        helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
        helpMenuItem.setIcon(imageResId);
        helpMenuItem.setCheckable(false);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // helpPageUrl is read when the item is tapped, not when the menu is built, so it picks up
        // a URL that arrives later. Returning false leaves the click unconsumed by this listener.
        helpMenuItem.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(getActivity(), OpenLinkActivity.class);
            intent.putExtra("title", "Hilfe");
            intent.putExtra("link", helpPageUrl);
            startActivityForResult(intent, 200);
            return false;
        });
        if (!application.isInvertedIcons()) {

            int color = Color.parseColor("#FFFFFF");
            // The icon is wrapped with DrawableCompat so the tint goes through the compat API
            // before the item gets it back.
            Drawable drawable = DrawableCompat.wrap(helpMenuItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            helpMenuItem.setIcon(drawable);
        }
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public boolean handleBackPressed() {
        // The back press is consumed only while the WebView has history; false lets the caller
        // handle it.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public List<String> getContextCookies() {
        // With no JWT this yields null rather than an empty list; otherwise exactly one cookie,
        // e.g. token abc gives jwt=abc.
        if (application.getJwtToken() == null) {
            return null;
        }
        return Collections.singletonList("jwt=" + application.getJwtToken().getToken());
    }

    @Override
    public int getRequestedOrientation() {
        // The system auto-rotate setting defaults to 0 when absent, so it counts as on only when
        // it reads exactly 1. Sensor rotation needs both this and the application's own flag;
        // otherwise the parent's orientation applies.
        boolean autoRotationOn = android.provider.Settings.System.getInt(application.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION,0) == 1;
        if (autoRotationOn && application.isRotationAllowed()) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            return super.getRequestedOrientation();
        }
    }

    @Override
    public GbaFragment getFragment() {
        return this;
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
    }

    public void onEventMainThread(final ResourceUploadComponent resourceUploadComponent) {
        // The help URL is stored before loading, so a later help tap uses the URL from the same
        // component.
        helpPageUrl = resourceUploadComponent.getHtmlHelpUrl();
        webView.loadUrl(resourceUploadComponent.getUrl());
    }

    public void onEventMainThread(OpenUrlInternalEvent event) {
        // Open-URL events load inside this WebView instead of leaving the screen.
        webView.loadUrl(event.url);
    }
}
