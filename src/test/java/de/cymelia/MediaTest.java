/*
 * Drives the picking, processing and uploading of media through the Portal page's bridge and
 * checks what the page is told in its dispatched events. Each scenario calls a bridge method and
 * answers the activity the app starts with a file or content URI. It then reads the event detail
 * out of the JavaScript the page last loaded, using detail(). The second test hands the web view
 * client URLs it must not load itself, then follows an image selection through the chooser and the
 * cropper back into the page.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.*;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.TellavioWebViewBridge;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;

/** Media for the page (scaled, upright, uploaded to the backend) and links the web view does not load. */
public class MediaTest extends WebTest {
    /**
     * Closes the types array the caller opens, so "{\"types\":[\"image\"" + OPTIONS forms one
     * complete JSON object asking for one item fitted into 100 x 100 at compression 80.
     */
    static final String OPTIONS = "],\"limit\":1,\"imageOptions\":{\"width\":100,\"height\":100,\"compression\":80}}";

    /**
     * Encodes a blank bitmap of the given size as a JPEG at quality 90; only its dimensions matter
     * to the tests.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Decodes a Base64 preview string, as the page receives it, and returns the decoded image's
     * pixel width.
     */
    static int width(Object base64) {
        byte[] image = Base64.decode((String) base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
    }

    /** the detail of the event the page gets (of a list: its first entry) */
    static Map<?, ?> detail(Fragment page, String event) {
        // Waits until the loaded JavaScript names the event, then parses the JSON that starts
        // after "detail: " (8 characters, hence the +8) and ends before the last three characters.
        // Gson yields maps, lists and doubles, so numbers compare as doubles.
        await(() -> loaded(page).contains("'" + event + "'"));
        String js = loaded(page);
        Object detail = new Gson().fromJson(js.substring(js.indexOf("detail: ") + 8, js.length() - 3), Object.class);
        return (Map<?, ?>) (detail instanceof List ? ((List<?>) detail).get(0) : detail);
    }

    @Test
    public void pickedMediaGoToThePageAndUploadsToTheBackend() throws Exception {
        MainActivity5 activity = start();
        Fragment portal = page(activity, "Portal");

        // a photo taken sideways (400 x 200, EXIF: turned by 90 degrees), fitted into 100 x 100, once the camera is allowed
        bridge(portal).openCameraPicker("{\"types\":[\"image\"" + OPTIONS);
        // The camera intent is read only after allow(), because it is started once the camera
        // permission is answered.
        allow(activity, TellavioWebViewBridge.CAMERA_PERMISSION, Manifest.permission.CAMERA);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Maps the output URI's path back into the cache directory by dropping its "/cache/"
        // segment, so the photo is written where the app will read it.
        File photo = new File(app.getCacheDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().replace("/cache/", ""));
        FileUtils.writeByteArrayToFile(photo, jpeg(400, 200));
        ExifInterface exif = new ExifInterface(photo);
        // ORIENTATION_ROTATE_90 makes the upright photo 200 x 400; fitting that into 100 x 100
        // gives 50 x 100, which the assertions below check.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Map<?, ?> image = detail(portal, "mediaPicked");
        // contentLength is the size of the photo file after the EXIF write, not the size of the
        // scaled image.
        assertEquals(List.of(50.0, 100.0, (double) photo.length()), List.of(image.get("width"), image.get("height"), image.get("contentLength")));
        assertEquals(50, width(image.get("previewImage")));

        // a video from the media picker: a frame as preview, its duration in seconds
        Uri video = Contents.put("content://media.test/video/1", "video/mp4", new byte[2000]);
        // The 64 x 48 frame already fits inside the 100 x 100 limit, so the preview keeps its
        // width of 64.
        ShadowMediaMetadataRetriever.addFrame(app, video, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // A MediaInfo duration of 5000 ms reaches the page as 5.0 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        bridge(portal).openMediaPicker("{\"types\":[\"video\"" + OPTIONS);
        answer(activity, new Intent().setData(video));
        Map<?, ?> clip = detail(portal, "mediaPicked");
        assertEquals(5.0, clip.get("duration"));
        assertEquals(64, width(clip.get("previewImage")));

        // uploads: the photo to its upload URL; a file outside the temp folder and an unreachable target fail
        bridge(portal).uploadFiles("[{\"uploadUrl\":\"" + backend.url() + "/uploads/foto.jpg\",\"fileUrl\":\"" + image.get("filename") + "\",\"resourceId\":\"r1\"},"
                + "{\"uploadUrl\":\"" + backend.url() + "/uploads/prefs\",\"fileUrl\":\"../../shared_prefs/x.xml\",\"resourceId\":\"r2\"},"
                + "{\"uploadUrl\":\"http://localhost:1/uploads/v\",\"fileUrl\":\"" + clip.get("filename") + "\",\"resourceId\":\"r3\"}]");
        // Only r1 names a file the picker produced; r2 climbs out of the folder with "../..", and
        // r3 targets port 1. One event reports all three, giving the lists [r1] and [r2, r3].
        Map<?, ?> done = detail(portal, "uploadFilesCompleted");
        assertEquals(List.of(List.of("r1"), List.of("r2", "r3")), List.of(done.get("uploaded"), done.get("failed")));
        // The backend received as many bytes as the photo file holds.
        assertEquals(photo.length(), backend.uploads().get("foto.jpg").bytes);
    }

    static WebResourceRequest request(String url) {
        // The proxy answers every call with the parsed URL, which is what getUrl() returns.
        return (WebResourceRequest) Proxy.newProxyInstance(MediaTest.class.getClassLoader(), new Class[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test
    public void specialLinksAndImageSelectionHandingTheCroppedImageToThePage() throws Exception {
        MainActivity5 activity = start();
        Fragment portal = page(activity, "Portal");
        WebView webView = ((WebViewContainer) portal).getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@cymelia.example"))); // for another app
        // The mailto link is handed on as the data of a started activity instead of being loaded
        // in the page.
        assertEquals("mailto:info@cymelia.example", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("imgselect://bild-1")));
        // The chooser is started only once the camera permission is answered.
        allow(activity, TellavioWebViewBridge.CAMERA_PERMISSION, Manifest.permission.CAMERA);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Drains the remaining started activities so that any separate camera intent would be
        // caught.
        for (ShadowActivity.IntentForResult other; (other = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, other.intent.getAction()); // no camera besides
        }
        // A 2400 x 1200 image is picked; the cropper's result, not this file, is what reaches the
        // page.
        Uri picked = Contents.put("content://media.test/images/7", "image/jpeg", jpeg(2400, 1200));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cropper runs as a real activity built from the crop intent, and its result code and
        // intent are fed back to the main screen.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String js = loaded(portal);
        assertTrue(js, js.startsWith("javascript:onImageResult('bild-1', '"));
        assertFalse(js.contains("\n")); // one line in the page's single-quoted string
        // Index 36 is the length of "javascript:onImageResult('bild-1', '" (11 + 14 + 8 + 2 + 1).
        // Dropping the final two characters "')" leaves the Base64 image, whose width must be
        // 1000.
        assertEquals(1000, width(js.substring(36, js.length() - 2)));
    }
}
