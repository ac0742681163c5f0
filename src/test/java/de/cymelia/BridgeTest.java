package de.cymelia;

import static de.cymelia.WebComponentsTest.awaitPage;
import static de.cymelia.WebComponentsTest.bridge;
import static de.cymelia.WebComponentsTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.location.LocationResult;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.WebViewJavascriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 8: the page's calls on the bridge App of a component page. */
public class BridgeTest extends AppTest {

    @Test
    public void linksNavigationAndSettings() {
        MainActivity5 activity = start();
        Fragment portal = awaitPage(activity, "Portal", "/pages/");
        WebViewJavascriptInterface page = bridge(portal);

        page.openLink(backend.url() + "/pages/inline", "inline", null);
        await(() -> loaded(portal).endsWith("/pages/inline"));
        page.openLink("https//example.org/plan.pdf", null, null);
        assertEquals("https://example.org/plan.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        page.openLink("https://example.org/", "external", null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        page.openUrl("https://example.org/extern", true);
        assertEquals("https://example.org/extern", shadowOf(activity).getNextStartedActivity().getDataString());

        page.openPushSettings();
        page.openPushNotificationSettings();
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:de.cymelia", settings.getDataString());
        }
        assertFalse(page.pushNotificationEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page.pushNotificationEnabled());
        assertEquals(de.lorvenix.gba.Build.VERSION_NUMBER, page.version());
        page.logError("kaputt", "seite.js", 3, 7);
        assertEquals("Message: kaputt, Source: seite.js, Line: 3, Column: 7", ShadowLog.getLogsForTag("WebViewError").get(0).msg);

        page.navigate("Upload", "{}", null);
        await(() -> "Dokumente".contentEquals(activity.getTitle()));
        page.navigate("Hilfe", "{}", "Profile");
        await(() -> "Hilfe".contentEquals(activity.getTitle()));

        page.restartApp("Portal");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertEquals("Portal", restart.getStringExtra("componentId"));
    }

    @Test
    public void locationScannerContactsFilesAndSounds() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity5 activity = start();
        Fragment portal = awaitPage(activity, "Portal", "/pages/");
        WebViewJavascriptInterface page = bridge(portal);

        // the location: permission asked, then the position the location service reports goes to the page
        page.requestLocation();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(9865, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location location = new Location("fused");
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        activity.getMyLocationCallback().onLocationResult(LocationResult.create(Collections.singletonList(location)));
        await(() -> loaded(portal).contains("'locationDetermined'"));
        assertTrue(loaded(portal), loaded(portal).contains("\"geoLat\":52.5") && loaded(portal).contains("\"geoLng\":13.25"));

        // the code scanner, both versions, with a content that would break the script unescaped
        page.openCodeScanner();
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "a'b\nc").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scan);
        assertEquals("javascript:onScanResult('QR_CODE', 'a\\'b\\nc')", loaded(portal));
        page.openCodeScannerV2();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scan);
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('qr-code-scanned',{detail:'a\\'b\\nc'}))", loaded(portal));

        // a contact picked for the page, and one the page stores
        WebComponentsTest.Contents.serve("com.android.contacts");
        Uri contact = WebComponentsTest.Contents.put("content://com.android.contacts/contacts/3", "", "Max Muster\0max".getBytes());
        WebComponentsTest.Contents.put("content://com.android.contacts/contacts/as_vcard/max", "text/vcard", "BEGIN:VCARD".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        page.getContactV2();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertTrue(loaded(portal), loaded(portal).contains("'contactSelected'") && loaded(portal).contains("Max Muster")
                && loaded(portal).contains("QkVHSU46VkNBUkQ\\u003d"));
        page.storeContact(Base64.encodeToString("BEGIN:VCARD\nFN:Anna\nEND:VCARD".getBytes(), Base64.DEFAULT));
        assertEquals("text/vcard", shadowOf(activity).getNextStartedActivity().getType());
        assertEquals("BEGIN:VCARD\nFN:Anna\nEND:VCARD", FileUtils.readFileToString(new File(app.getFilesDir(), "images/import.vcf")));

        // downloads stay inside Downloads; the hint dialog follows
        page.downloadFiles("[{\"filename\":\"plan.pdf\",\"contentType\":\"application/pdf\",\"url\":\"" + backend.url() + "/pages/plan.pdf\"},"
                + "{\"filename\":\"../../evil.sh\",\"contentType\":\"text/plain\",\"url\":\"" + backend.url() + "/pages/evil\"}]");
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Download/plan.pdf"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        page.playAudio("chatSendAudio");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }
}
