/*
 * Shows a server-defined application component in a WebView. onViewCreated configures the view and
 * requests the component for componentRef. The response is posted to the event bus and handled in
 * onEventMainThread, which stores the help URL, rebuilds the options menu and loads the component
 * URL. That URL is first extended with parameters from a pending SelectComponentEvent and, for
 * chat components, with a stored channel id. Pause and resume are forwarded to the page as DOM
 * events, and back presses walk the web history first.
 */
package de.lorvenix.gba.component.application;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import de.tellavio.api.ApplicationComponent;
import de.tellavio.webview.WebViewCofigurer;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.event.OpenUrlInternalEvent;
import de.lorvenix.gba.event.SelectComponentEvent;

import io.paperdb.Paper;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

	public class ApplicationFrameFragment extends GbaFragment implements WebViewContainer {
		
		private WebView webView;
		private MenuItem helpMenuItem;
		/**
		 * Null until the component has loaded; the help item stays hidden while it is null.
		 */
		private String helpPageUrl;
		
		
		public ApplicationFrameFragment(){
			this.helpPageUrl = null;
		}
		
		@Override
		public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Hier muss diese Instanz den Optionen-Menu-Call bekommen -> setHasOptionsMenu(true)
			setHasOptionsMenu(true);
			
		}
		
		@Nullable
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.resourcemanangement_layout, container, false);
			application.getEventBus().post(this);
			return view;
		}
		
		
		@Override
		public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
			// The inverted theme uses the black icon; otherwise the white icon is also tinted
			// white below.
			int icon = R.drawable.ic_info_outline_white_48dp;
			if (application.isInvertedIcons())
				icon = R.drawable.outline_info_black_48dp;
			helpMenuItem = menu.add(getString(R.string.resourceuploadfragment_menu_info));
			helpMenuItem.setIcon(icon);
			helpMenuItem.setCheckable(false);
			helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			helpMenuItem.setOnMenuItemClickListener(item -> {
				Intent helpPageIntent = new Intent(getActivity(), OpenLinkActivity.class);
				helpPageIntent.putExtra("title", "Hilfe");
				helpPageIntent.putExtra("link", helpPageUrl);
				startActivityForResult(helpPageIntent, 200);
				return false;
			});
			// Hidden first and shown only once helpPageUrl is known. onEventMainThread sets the
			// URL and then invalidates the menu, so the item appears when the menu is rebuilt.
			helpMenuItem.setVisible(false);
			if (!application.isInvertedIcons()){
				int color = Color.parseColor("#FFFFFF");
				Drawable helpIcon = DrawableCompat.wrap(helpMenuItem.getIcon());
				DrawableCompat.setTint(helpIcon, color);
				helpMenuItem.setIcon(helpIcon);
			}
			
			if (helpPageUrl != null)
				helpMenuItem.setVisible(true);
			
		}
		
		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			this.webView = view.findViewById(R.id.webview);
			ConnectivityManager mConnectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mInfo = mConnectivity.getActiveNetworkInfo();
			WebViewCofigurer.configureWebView(mInfo, application, getActivity(), this, true, true);
			// read component from tellavio-server:
			Tellavio.getTellavioAPI().loadApplicationComponent(componentRef, application.getAppId(), application.getTellavioDeviceId()).enqueue(
				new Callback<ApplicationComponent>() {
					// Retrofit gives a null body for non-2xx responses, so a failed request posts
					// nothing.
					@Override
					public void onResponse(
						@NonNull Call<ApplicationComponent> call,
						@NonNull Response<ApplicationComponent> response) {
						ApplicationComponent cp = response.body();
						if (cp != null) {
							// Posting rather than loading directly hands the component to
							// onEventMainThread below.
							application.getEventBus().post(cp);
						}
					}
					
					// Network failures are dropped; in that case no URL is loaded.
					@Override
					public void onFailure(@NonNull Call<ApplicationComponent> call,
					                      @NonNull Throwable t) {
					}
				}
			);
			
		}
		
		
		public void onEventMainThread(ApplicationComponent component){	// application component has been loaded from tellavio server
			// A response can arrive after the fragment is detached, when getActivity() would be
			// null.
			if (!isAdded())
				return;
			helpPageUrl = component.getHelpPageUrl();
			getActivity().invalidateOptionsMenu();
			SelectComponentEvent lastEvent = Paper.book().read("lastEvent", null);
			String url = component.getUrl();
			
			// A stored event counts only if it targets this component. It is deleted after use, so
			// its parameters are appended once.
			if (lastEvent != null && componentRef.equals(lastEvent.componentId)) {
				String eventUrl = "";
				if (lastEvent.extras != null) {
					for (String key : lastEvent.extras.keySet()) {
						// Each extra is appended with a leading "&", so the component URL must
						// already have a query string. For example, page="a b" becomes
						// "&page=a%20b"; keys are not encoded.
						eventUrl += "&" + key + "=" + Uri.encode(String.valueOf(lastEvent.extras.get(key)));
					}
				}
				url += eventUrl;
				if (lastEvent.profileId != null)
					url += "&redirectToProfile=" + lastEvent.profileId;
				Paper.book().delete("lastEvent");
			}
			// Here the whole pushNotificationInput book is destroyed once the channel id is read,
			// so the id is used for one load only.
			if ("chat".equals(componentTypeMetaData)) {
				String channelId = Paper.book("pushNotificationInput").read("chatChannelId");
				if (channelId != null) {
					Paper.book("pushNotificationInput").destroy();
					url += "&channelId=" + channelId;
				}
			}
			webView.loadUrl(url);
		}
		
		public void onEventMainThread(OpenUrlInternalEvent ev){
			webView.loadUrl(ev.url);
		}
		
		
		@Override
		public WebView getWebView() {
			return webView;
		}
		
		@Override
		public boolean handleBackPressed() {
			// Returns true only when the web history absorbed the back press.
			boolean webViewBacked = false;
			if (webView.canGoBack()){
				webView.goBack();
				webViewBacked = true;
			}
			return webViewBacked;
		}
		
		
		@Override
		public void onPause() {
				if (webView!=null) {
					// A javascript: URL runs script in the current page without navigating,
					// letting the page react to the app moving to the background.
					String js = "javascript:window.dispatchEvent(new CustomEvent('nativeAppEnterBackground',{detail: {}} ))";
					webView.loadUrl(js);
				}
			super.onPause();
		}
		
		@Override
		public void onResume() {
				if (webView!=null) {
					String js = "javascript:window.dispatchEvent(new CustomEvent('nativeAppEnterForeground',{detail: {}} ))";
					webView.loadUrl(js);
				}
			super.onResume();
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
		                                      HttpAuthHandler handler, String host, String realm) {
			System.out.println();
		}
		
		@Override
		public List<String> getContextCookies() {
			// With a login token this sends a single cookie, "jwt=" plus the token; without one it
			// sends none.
			if (application.getJwtToken()==null) return null;
			return Collections.singletonList("jwt=" + application.getJwtToken().getToken());
		}
		
		@Override
		public GbaFragment getFragment() {
			return this;
		}
		
	}
