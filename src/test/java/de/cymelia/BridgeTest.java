/*
 * Exercises the JavaScript bridge of a component page by calling WebViewJavascriptInterface
 * methods directly and checking what follows. The effects checked are started intents, permission
 * requests, the strings loaded() reports for the page, files written, downloads enqueued and media
 * played. Each test starts the app as AppTest does, opens the Portal page and takes its bridge
 * through the inherited page() and bridge() helpers. Results from other activities are fed back
 * with answer(), and permission grants with allow(). Checks that depend on work off the main
 * thread wait with await.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.util.Base64;

import com.google.android.gms.location.LocationResult;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.*;

import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.TellavioWebViewBridge;
import de.tellavio.webview.WebViewJavascriptInterface;

import java.io.*;
import java.util.*;

/** The page's calls on the bridge App of a component page. */
public class BridgeTest extends WebTest {

    @Test
    public void linksNavigationAndSettings() {
        MainActivity5 activity = start();
        Fragment portal = page(activity, "Portal");
        WebViewJavascriptInterface page = bridge(portal);

        page.openLink(backend.url() + "/pages/inline", "inline", null);
        await(() -> loaded(portal).endsWith("/pages/inline"));
        page.openLink("https//example.org/plan.pdf", null, null);
        page.openLink("https://example.org/", "external", null);
        page.openUrl("https://example.org/extern", true);
        page.openPushSettings();
        page.openPushNotificationSettings();
        // getNextStartedActivity hands back intents newest first, so the expected data runs
        // backwards through the calls above. It starts with the two settings screens, both opened
        // with the package URI, then openUrl, the external link and the https// link, kept as
        // given. The inline link is absent because it loaded inside the page.
        for (String data : new String[]{"package:de.cymelia", "package:de.cymelia", "https://example.org/extern", "https://example.org/", "https://example.org/plan.pdf"}) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(data, started.getDataString());
        }
        assertFalse(page.pushNotificationEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page.pushNotificationEnabled());

        // The component id Upload is shown under the title Dokumente. With a third argument, Hilfe
        // still opens under its own title.
        page.navigate("Upload", "{}", null);
        await(() -> "Dokumente".contentEquals(activity.getTitle()));
        page.navigate("Hilfe", "{}", "Profile");
        await(() -> "Hilfe".contentEquals(activity.getTitle()));
        // The restart goes back through the SplashScreen and carries the component to open as the
        // componentId extra.
        page.restartApp("Portal");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertEquals("Portal", restart.getStringExtra("componentId"));
    }

    @Test
    public void locationScannerContactsFilesAndSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity5 activity = start();
        Fragment portal = page(activity, "Portal");
        WebViewJavascriptInterface page = bridge(portal);

        // the location: permission asked, then the position the location service reports goes to the page
        page.requestLocation();
        // Only the first requested permission is checked; both are then granted under the bridge's
        // LOCATION_PERMISSION request code.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertEquals(location[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        allow(activity, TellavioWebViewBridge.LOCATION_PERMISSION, location);
        Location position = new Location("fused");
        position.setLatitude(52.5);
        position.setLongitude(13.25);
        // The position is handed straight to the activity's location callback. The page receives
        // it as a locationDetermined event with geoLat 52.5 and geoLng 13.25 in its JSON.
        activity.getMyLocationCallback().onLocationResult(LocationResult.create(List.of(position)));
        await(() -> loaded(portal).contains("'locationDetermined'"));
        assertTrue(loaded(portal), loaded(portal).contains("\"geoLat\":52.5") && loaded(portal).contains("\"geoLng\":13.25"));

        // the code scanner, both versions, with a content that would break the script unescaped
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "a'b\nc").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        page.openCodeScanner();
        answer(activity, scan);
        // The quote and line break of the scan content arrive escaped as \' and \n, which keeps
        // the javascript: string one single-quoted literal. Version one passes format and content
        // to onScanResult; version two dispatches a qr-code-scanned event carrying the content
        // only.
        assertEquals("javascript:onScanResult('QR_CODE', 'a\\'b\\nc')", loaded(portal));
        page.openCodeScannerV2();
        answer(activity, scan);
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('qr-code-scanned',{detail:'a\\'b\\nc'}))", loaded(portal));

        // the contact picker and its result, and a contact the page stores
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        page.getContactV2();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
        Contents.put("content://com.android.contacts/contacts/as_vcard/lotte", "text/vcard", "BEGIN:VCARD".getBytes());
        answer(activity, new Intent().setData(Contents.put("content://com.android.contacts/contacts/8", "", "Lotte Brandt\0lotte".getBytes())));
        // the detail stays one line inside the page's single-quoted string, so that JSON.parse reads it
        assertTrue(loaded(portal), loaded(portal).contains("\"vCard\":\"QkVHSU46VkNBUkQ\\u003d\"")); // no line break after it
        // The page's Base64 vCard is decoded, written to images/import.vcf in the files directory
        // and opened with the text/vcard type.
        page.storeContact(Base64.encodeToString("BEGIN:VCARD\nFN:Anna".getBytes(), Base64.DEFAULT));
        assertEquals("text/vcard", shadowOf(activity).getNextStartedActivity().getType());
        assertEquals("BEGIN:VCARD\nFN:Anna", FileUtils.readFileToString(new File(app.getFilesDir(), "images/import.vcf")));

        // a photo for the page, under the id the page gave, in one line of its single-quoted string
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.takePicture("foto-1");
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The camera intent's EXTRA_OUTPUT names the file the app reads afterwards. The test
        // writes a 400×200 JPEG at that path, taken relative to the cache directory, then answers
        // the request without data.
        FileUtils.writeByteArrayToFile(new File(app.getCacheDir(), ((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))
                .getPath().replace("/cache/", "")), MediaTest.jpeg(400, 200));
        answer(activity, null);
        // JPEG data starts with the bytes FF D8 FF, which Base64 encodes as /9j/, so this prefix
        // shows the photo's bytes reached the page under the id foto-1.
        assertTrue(loaded(portal), loaded(portal).startsWith("javascript:onImageResult('foto-1', '/9j/") && !loaded(portal).contains("\n"));
        page.openAttachmentPicker();
        assertEquals(WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // downloads stay inside Downloads; the hint dialog follows
        page.downloadFiles("[{\"filename\":\"plan.pdf\",\"contentType\":\"application/pdf\",\"url\":\"" + backend.url() + "/pages/plan.pdf\"},"
                + "{\"filename\":\"../../evil.sh\",\"contentType\":\"text/plain\",\"url\":\"" + backend.url() + "/pages/evil\"}]");
        // Of the two entries only plan.pdf is enqueued, into the Download folder. The entry whose
        // filename climbs out with ../ gets no request, and the hint dialog is showing afterwards.
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Download/plan.pdf"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The notification volume is set to 5 before playAudio. The last MediaPlayer the shadow
        // recorded must then be in STARTED.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        page.playAudio("chatSendAudio");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }
}
