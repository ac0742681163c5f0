/*
 * Answers the web view's requests for microphone, geolocation and file selection on behalf of the
 * hosting activity. If the Android permission is already held, the request is granted at once.
 * Otherwise the pending request or callback is stored, on OpenLinkActivity or in MainActivity5's
 * static fields, and the runtime permission is requested through EasyPermissions. File choosing
 * opens CustomFileChooserBottomSheetDialog, but only when the host is OpenLinkActivity.
 */
package de.lorvenix.gba.component.application;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.TellavioWebViewBridge;
import de.tellavio.webview.WebViewCofigurer;

import pub.devrel.easypermissions.EasyPermissions;

public class CustomWebChromeClient extends WebChromeClient {
	
	private GeolocationPermissions.Callback locationPermissionCallback;
	private final Activity activity;
	
	public CustomWebChromeClient(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPermissionRequest(PermissionRequest request) {
		String[] resources = request.getResources();
		// Request permission only for webrtc:
		boolean webrtc = EasyPermissions.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
		// Whatever resources the page asks for, grantMicrophoneOnly handles the request once
		// RECORD_AUDIO is held.
		if (webrtc) {
			WebViewCofigurer.grantMicrophoneOnly(request);
			return;
		} else {
			// Only OpenLinkActivity keeps the pending request; other hosts still get the
			// permission dialog.
			if (activity instanceof OpenLinkActivity)
				((OpenLinkActivity) activity).setPendingPermissionRequest(request);
			EasyPermissions.requestPermissions(activity, "Die App ben\u00f6tigt Rechte, auf das Mikrophon zuzugreifen", WebViewCofigurer.RECORD_AUDIO_PERMISSION, Manifest.permission.RECORD_AUDIO);
		}
	}
	
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
									 FileChooserParams fileChooserParams) {
		if (activity instanceof OpenLinkActivity) {
			OpenLinkActivity frame = (OpenLinkActivity) activity;
			// The callback is handed to the activity, which holds it while the sheet is open.
			frame.setFilePathCallback(filePathCallback);
			CustomFileChooserBottomSheetDialog fileChooserBottomSheetDialog = new CustomFileChooserBottomSheetDialog(fileChooserParams.getAcceptTypes());
			fileChooserBottomSheetDialog.show(frame.getSupportFragmentManager(), "fileChooser");
		}
		// only the link activity answers the callback; elsewhere the web view cancels the chooser
		return activity instanceof OpenLinkActivity;
	}
	
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Webview requires location permission to provide geolocation data
		boolean geolocation = EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (geolocation) {
			// Allows this origin without retaining the decision, so the web view asks again on the
			// next request.
			callback.invoke(origin, true, false);
			return;
		} else {
			// These are static fields, so only the latest prompt is kept; a second prompt before
			// the answer replaces the first.
			MainActivity5.activeLocationPermissionsCallback = callback;
			MainActivity5.activeLocationOrigin = origin;
			EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu \u00fcbertragen, wird Zugriff auf den Standort ben\u00f6tigt", TellavioWebViewBridge.LOCATION_PERMISSION, Manifest.permission.ACCESS_COARSE_LOCATION);
		}
	}
	
	@Override
	public void onGeolocationPermissionsHidePrompt() {
		
		super.onGeolocationPermissionsHidePrompt();
	}
	
}
