/*
 * Hosts a local HTML page in a WebView and exposes this fragment to its JavaScript as "App",
 * giving the page persistent storage and alarm scheduling. The page's state is one JSON string
 * under the "json" key of a Paper book. Each alarm is a further entry under a numeric id, and
 * "nextId" holds the last id issued. Alarms are scheduled and cancelled through
 * CustomApplication's PendingIntents; AlarmReceiver handles them when they fire and
 * RestartReceiver restores them after boot.
 */
package de.cymelia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;

import de.tellavio.webview.WebViewCofigurer;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.WebViewContainer;

import io.paperdb.Paper;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

	public class Zykluskalender extends GbaFragment implements WebViewContainer {
		
		
		private WebView webView;
		/**
		 * Also used as the log tag.
		 */
		private String bookName = "Zykluskalender";
		private AlarmManager alarmManager;
		
		
		@Override
		public void onAttach(@NonNull Context context) {
			super.onAttach(context);
			// Fetched at attach time so the JavaScript callbacks, which arrive only after the page
			// has loaded, can use it.
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		
		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			application.getEventBus().post(this);
			return inflater.inflate(R.layout.textimagecomponent, container, false);
		}
		
		@Override
		public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ConnectivityManager mConnectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mInfo = mConnectivity.getActiveNetworkInfo();
			
			webView = getView().findViewById(R.id.textimagecomponent_webview);
			// The shared layout also holds an image view; only the web view is used here.
			getView().findViewById(R.id.textimagecomponent_image).setVisibility(View.GONE);
			WebViewCofigurer.configureWebViewWithDefaults(getActivity(), this);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(false);
			
			// File pages may read other file URLs, but not content from other origins.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			// Registered before loadUrl, because an interface only becomes visible to a page
			// loaded after it is added.
			webView.addJavascriptInterface(this, "App");
			
			getActivity().setProgressBarIndeterminateVisibility(true);
			String language = Locale.getDefault().getLanguage();
			// For a German locale this loads index.html?language=de.
			webView.loadUrl("file:///android_asset/index.html?language=" + language);
		}
		
		/**
		 * JavascriptInterface methods are called on the WebView's own background thread, not on
		 * the main thread.
		 */
		@JavascriptInterface
		public String loadData() {
			Log.d(bookName, "loadData()");
			// Returns "{}" before anything is stored, so the page always receives parseable JSON.
			return Paper.book(bookName).read("json", "{}");
		}
		
		@JavascriptInterface
		public void dataChanged(String json) {
			Paper.book(bookName).write("json", json);
		}
		
		
		/**
		 * Schedules an alarm from the page's JSON and returns its id as a string. The page can
		 * pass that id back as "notification" to move the alarm, or give it to deleteNotification.
		 */
		@JavascriptInterface
		public String sendNotification(String data) throws Exception {
			HashMap<String, Object> map = new GsonBuilder().create().fromJson(data, HashMap.class);
			// The incoming "id" is dropped; the Paper key serves as the id.
			map.remove("id");
			int nextId;
			// Reusing the given id rebuilds an equal PendingIntent, so setExact replaces the
			// earlier alarm instead of adding a second one.
			if (map.containsKey("notification")) {
				// Update
				nextId = Integer.valueOf(map.get("notification").toString());
			}
			else {
				// The counter starts from 0, so the first new alarm gets id 1, the next 2, and so
				// on.
				nextId = Paper.book(bookName).read("nextId", 0) + 1;
				Paper.book(bookName).write("nextId", nextId);
			}
			// "date" must be an ISO-8601 instant in UTC with a trailing Z, as Instant.parse
			// requires.
			Date date = Date.from(Instant.parse((String) map.get("date")));
			String idString = String.valueOf(nextId);
			PendingIntent pi = ((CustomApplication)application).createPendingIntent(idString);
			
			Date now = new Date();
			// With a date one minute ahead, diff is 60000 and fire is the current time plus 60000,
			// which is about the date's own epoch time. A date that is now or past sets no alarm
			// and no "fire" key, so RestartReceiver skips the entry.
			long diff = date.getTime() - now.getTime();
			long fire = System.currentTimeMillis() + diff;
			if (diff > 0) {
				alarmManager.setExact(AlarmManager.RTC, fire, pi);
				map.put("fire", fire);
			}
			// The entry is saved even when no alarm was set, so the page's id still refers to it.
			Paper.book(bookName).write(idString, map);
			return idString;
		}
		
		@JavascriptInterface
		public void deleteNotification(String id) {
			// cancel matches any alarm whose PendingIntent equals this one, so rebuilding it from
			// the id is enough; the stored entry is then removed.
			String idString = String.valueOf(id);
			PendingIntent pi = ((CustomApplication)application).createPendingIntent(idString);
			alarmManager.cancel(pi);
			Paper.book(bookName).delete(idString);
		}
		
		
		@Override
		public WebView getWebView() {
			return webView;
		}
		
		@Override
		public boolean handleBackPressed() {
			// Returns true only when the web history absorbed the back press; false leaves it to
			// the host.
			boolean webViewBacked = false;
			if (webView.canGoBack()){
				webView.goBack();
				webViewBacked = true;
			}
			return webViewBacked;
		}
		
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
		                                      HttpAuthHandler handler, String host, String realm) {
		
		}
		
		@Override
		public List<String> getContextCookies() {
			return null;
		}
		
		@Override
		public GbaFragment getFragment() {
			return this;
		}
		
	}
