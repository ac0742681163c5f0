/*
 * Prepares a WebView for the app's pages: settings and cookies, a chrome client that maps
 * geolocation, microphone, file-chooser and fullscreen-video requests onto Android permissions and
 * host views, and a view client that reacts to page finish, HTTP auth, special URLs and load
 * errors. configureWebViewWithDefaults reads the active network and calls configureWebView with
 * zoom and wide viewport off. Each call replaces the JavaScript interface named App, and the cache
 * mode is decided last by connectivity.
 */
package de.tellavio.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.PageLoadFinishedEvent;
import de.lorvenix.gba.activities.ListDetailActivity;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.navigation.MainActivity5;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewCofigurer {
	/**
	 * Request code for the microphone permission asked for from onPermissionRequest.
	 */
	public final static int RECORD_AUDIO_PERMISSION = 9667;

	/**
	 * Answers a page's permission request with the microphone alone, the one resource the recording permission covers.
	 */
	public static void grantMicrophoneOnly(PermissionRequest request) {
		// Only audio is ever granted, even when video is also requested. For example, [video,
		// audio] grants [audio], and [video] alone is denied.
		if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
			request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
		} else {
			request.deny();
		}
	}

	public static WebSettings configureWebViewWithDefaults(Activity activity, WebViewContainer container) {
		// Expects the application context to be a GbaApplication. netInfo is null with no active
		// network, and configureWebView treats that as offline.
		GbaApplication application = (GbaApplication) activity.getApplicationContext();
		ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		WebViewCofigurer.configureWebView(netInfo, application, activity, container, false, false);

		return container.getWebView().getSettings();
	}

	public static void configureWebView(final NetworkInfo netInfo, final GbaApplication application, final Activity activity, final WebViewContainer container, boolean zoomControls, boolean useWideViewport) {

		WebView webView = container.getWebView();
		// Cookies are set before any page loads in this view.
		CookiesConfigurer.updateCookies(application, webView, container.getContextCookies());
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(zoomControls);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAllowFileAccess(true);
		// This cache mode is provisional. The netInfo check at the end of the method sets the
		// final one.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		if(!application.weAreOnline()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}


		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setUseWideViewPort(useWideViewport);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDatabaseEnabled(true);
		// An HTTPS page may not load HTTP subresources.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Lets media start playing without a tap.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		WebChromeClient mWebChromeClient = new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

				// With coarse location already granted, the origin is allowed with retain set to
				// false, so WebView asks again next time. Otherwise the callback and origin are
				// stored in MainActivity5's static fields so the permission result can answer
				// them, and the request uses the bridge's LOCATION_PERMISSION code.
				boolean hasPermission = EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
				if(hasPermission) {
					callback.invoke(origin, true, false);
				} else {
					MainActivity5.activeLocationPermissionsCallback = callback;
					MainActivity5.activeLocationOrigin = origin;
					EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", TellavioWebViewBridge.LOCATION_PERMISSION, Manifest.permission.ACCESS_COARSE_LOCATION);

				}
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				super.onGeolocationPermissionsHidePrompt();
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				String[] requestedResources = request.getResources();

				// If the microphone permission is already held, the request is answered at once.
				// Otherwise an OpenLinkActivity keeps the request pending until the permission
				// result.
				boolean hasPermission = EasyPermissions.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
				if(hasPermission) {
					grantMicrophoneOnly(request);
				} else {
					if (activity instanceof OpenLinkActivity) {
						((OpenLinkActivity)activity).setPendingPermissionRequest(request);
					}
					EasyPermissions.requestPermissions(activity, "Die App benötigt Rechte, auf das Mikrophon zuzugreifen", RECORD_AUDIO_PERMISSION, Manifest.permission.RECORD_AUDIO);
				}
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Returning true tells WebView that the app will answer filePathCallback itself.
				WebViewJavascriptInterface.instance.showFileChooser(filePathCallback, fileChooserParams);
				application.setActivityStarted(true);
				return true;
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {

				if (activity instanceof AppCompatActivity) {
					((AppCompatActivity) activity).getSupportActionBar().hide();
				}

				FrameLayout fullscreen = null;

				if (activity instanceof MainActivity5) {
					fullscreen = ((MainActivity5) activity).getFullscreenContainer();
				}
				if (activity instanceof ListDetailActivity) {
					fullscreen = ((ListDetailActivity) activity).getFullscreenContainer();
				}
				if (fullscreen != null) {
					fullscreen.setVisibility(View.VISIBLE);
					fullscreen.addView(view);
				}

			}

			@Override
			public void onHideCustomView() {

				if (activity instanceof AppCompatActivity) {
					((AppCompatActivity) activity).getSupportActionBar().show();
				}

				FrameLayout fullscreen = null;

				if (activity instanceof MainActivity5) {
					fullscreen = ((MainActivity5) activity).getFullscreenContainer();
				}
				if (activity instanceof ListDetailActivity) {
					fullscreen = ((ListDetailActivity) activity).getFullscreenContainer();
				}
				if (fullscreen != null) {
					fullscreen.removeAllViews();
					fullscreen.setVisibility(View.GONE);
				}


			}
		};

		webView.setWebChromeClient(mWebChromeClient);

		// Remote debugging of page contents is enabled only in debuggable builds.
		WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				application.showGlobalProgress(false);
				application.getEventBus().post(new PageLoadFinishedEvent(view, url));
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				container.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				String url = request.getUrl().toString();
				ISpecialUrlHander handler = null;


				if ((handler = SpecialUrlHandler.getHandlerFor(activity, view, url)) != null) {
					if (handler.handle(url)) {
						view.reload();
					}
					return true;

				} else if (SpecialUrlHandler.canHandle(url)) {
					if (SpecialUrlHandler.handle(url, view.getTitle(), activity, view, container)) {
						view.reload();
					}
					return true;
				}

				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				if (description != null && description.startsWith("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
					Toast.makeText(activity, "HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", Toast.LENGTH_LONG).show();
				} else if (description != null && description.startsWith("net::ERR_TOO_MANY_RETRIES")) {
					// do nothing
				}else {
					view.loadUrl("file:///android_asset/Verbindungsprobleme.html");
				}
			}
		});

		// Removing the old binding first means repeated configuration leaves one App object, bound
		// to the current activity and container.
		webView.removeJavascriptInterface("App");

		webView.addJavascriptInterface(WebViewJavascriptInterface.getInstance(application, activity, container), "App");

		// The final cache mode: when connected, the cache is bypassed. With no network or no
		// netInfo, cached content is used before the network.
		if (netInfo != null && netInfo.isConnected()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}

}
