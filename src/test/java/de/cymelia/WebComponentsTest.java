/*
 * Opens the web-based components through the menus of both main screens and checks the URLs,
 * cookies and settings their web views get, and what the page bridge does. help() reads the link
 * view started by the toolbar's help item, so it serves any page that shows that item. Paper keys
 * and the loaded JavaScript show what navigation left behind and what the page was told.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.webkit.*;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.lorvenix.R;
import de.lorvenix.gba.component.ResourceManagementFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.navigation.MainActivity5;
import io.paperdb.Paper;

/** The web components (application, resource upload, resource management) as the menu opens them. */
public class WebComponentsTest extends WebTest {

    /** taps the toolbar's help item and returns the link of the screen it starts */
    static String help(MainActivity5 activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Waits until the toolbar has a first item and shows it before tapping it.
        await(() -> menu.size() > 0 && menu.getItem(0).isVisible());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // The help link opens as an activity started for result, carrying title and link as
        // extras.
        Intent help = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Hilfe", help.getStringExtra("title"));
        return help.getStringExtra("link");
    }

    @Test
    public void applicationPageWithHelpInternalLinksCookiesAndBackgroundEvents() {
        // started as start() does, keeping the controller to pause and resume the screen as Android does
        ActivityController<MainActivity5> controller = Robolectric.buildActivity(MainActivity5.class, splash()).setup();
        MainActivity5 activity = controller.get();
        Fragment portal = page(activity, "Portal");
        String device = app.getTellavioDeviceId();
        // The application URL carries appId and the device id; the device id is read from the app,
        // not fixed.
        assertEquals(backend.url() + "/pages/application/Portal?appId=cymelia&deviceId=" + device, loaded(portal));
        String cookies = CookieManager.getInstance().getCookie(backend.url());
        // tellavio_auth= is checked by name only, since contains() accepts any value after it.
        for (String cookie : new String[]{"appId=cymelia", "deviceId=" + device, "connectToken=" + app.getConnectToken(),
                "tellavio_auth=", "jwt=" + app.getJwtToken().getToken()}) {
            assertTrue(cookies, cookies.contains(cookie));
        }
        assertEquals(backend.url() + "/pages/help/Portal", help(activity));

        // The internal link loads in the same page rather than in a new activity.
        bridge(portal).openUrl(backend.url() + "/pages/weiter", false);
        await(() -> loaded(portal).endsWith("/pages/weiter"));
        // Pausing and then resuming the controller sends the page its background and foreground
        // events.
        controller.pause();
        assertTrue(loaded(portal).contains("'nativeAppEnterBackground'"));
        controller.resume();
        assertTrue(loaded(portal).contains("'nativeAppEnterForeground'"));
    }

    @Test
    public void navigationExtrasProfileAndChatChannelReachThePage() {
        MainActivity5 activity = start();
        Fragment portal = page(activity, "Portal");
        // a chat channel of a component that is no application: that component is selected, the channel kept
        bridge(portal).navigate("Hilfe", "{\"channelId\":\"c7\"}", "ChatChannel");
        // The ChatChannel event for Hilfe switches to Hilfe, and the channel id c7 is kept for the
        // next application page.
        await(() -> "Hilfe".contentEquals(activity.getTitle()));
        bridge(portal).navigate("Portal", "{\"kurs\":\"k1\",\"profileId\":\"p9\"}", "Application");
        await(() -> "Portal".contentEquals(activity.getTitle()));
        String url = loaded(page(activity, null));
        // profileId becomes redirectToProfile, and the kept channel id comes last.
        assertTrue(url, url.contains("&kurs=k1") && url.contains("&redirectToProfile=p9") && url.endsWith("&channelId=c7"));
        // Both stored navigation values are cleared once used, so the channel is not applied a
        // second time.
        assertNull(Paper.book().read("lastEvent"));
        assertNull(Paper.book("pushNotificationInput").read("chatChannelId"));
        // the page on screen opens its own component: it is loaded anew with the event's extras
        bridge(page(activity, null)).navigate("Portal", "{\"kurs\":\"k2\",\"profileId\":\"p2\"}", "Application");
        // Navigating to the component already on screen reloads it with the new extras, k2 and p2.
        await(() -> loaded(page(activity, null)).contains("&kurs=k2&redirectToProfile=p2"));
        bridge(page(activity, null)).navigate("Portal", "{\"channelId\":\"c8\"}", "ChatChannel");
        // A channel event for the current page is applied at once, so the reload ends with
        // channelId=c8.
        await(() -> loaded(page(activity, null)).endsWith("&channelId=c8"));
    }

    @Test
    public void pagesGetOnlyTheMicrophoneAndAnUnkeptLocationNoPlainContentAndOfflineTheCache() {
        MainActivity5 activity = start();
        WebView portal = ((WebViewContainer) page(activity, "Portal")).getWebView();
        // Mixed content is never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, portal.getSettings().getMixedContentMode());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        WebChromeClient chrome = shadowOf(portal).getWebChromeClient();
        OpenLinkActivityTest.Microphone media = new OpenLinkActivityTest.Microphone(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // With RECORD_AUDIO granted, only the audio resource of the two requested is granted.
        chrome.onPermissionRequest(media);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, media.granted);
        boolean[] answer = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt(backend.url(), (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
        // Location is allowed for the origin but not retained.
        assertArrayEquals(new boolean[]{true, false}, answer);

        // A null active network counts as offline, so a page opened now reads from the cache
        // first.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ((WebViewContainer) page(activity, "Dokumente")).getWebView().getSettings().getCacheMode());
    }

    @Test
    public void resourceUploadPageWithHelp() {
        MainActivity5 activity = start();
        // The resource upload page gets only appId, without a device id.
        assertEquals(backend.url() + "/pages/resourceupload/upload?appId=cymelia", loaded(page(activity, "Dokumente")));
        assertEquals(backend.url() + "/pages/help/upload", help(activity));
    }

    @Test
    public void resourceManagementOfTheOlderMainScreenShowsTheSignedPage() {
        // Copies the main intent from start() into MainActivity4, so both screens get the same
        // extras.
        Intent main = new Intent(start().getIntent()).setClass(app, MainActivity4.class);
        MainActivity4 older = Robolectric.buildActivity(MainActivity4.class, main).setup().get();
        for (IDrawerItem<?> item : older.getDrawer().getDrawerItems()) {
            if ("Dateien".equals(((Nameable<?>) item).getName().getText())) {
                older.getDrawer().setSelection(item, true);
            }
        }
        await(() -> older.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ResourceManagementFragment);
        Fragment files = older.getFragmentManager().findFragmentById(R.id.content_frame);
        // Waits until the loaded string holds a page URL, since loaded() can be null at first.
        await(() -> loaded(files) != null && loaded(files).contains("/pages/"));
        // The signed URL carries appId, the device id and a signature whose value is not checked.
        assertTrue(loaded(files), loaded(files).startsWith(backend.url() + "/pages/resourcemanagement/dateien?appId=cymelia&deviceId="
                + app.getTellavioDeviceId() + "&signature="));
    }
}
