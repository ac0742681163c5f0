package de.cymelia;

import static de.cymelia.WebComponentsTest.awaitPage;
import static de.cymelia.WebComponentsTest.bridge;
import static de.cymelia.WebComponentsTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.lorvenix.gba.navigation.MainActivity5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

/** Job 9: media picked for the page, scaled and turned upright, and uploaded to the backend. */
public class MediaTest extends AppTest {

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** the detail of the last event the page got */
    static <T> T detail(Fragment page, String event) {
        await(() -> loaded(page).contains("'" + event + "'"));
        String js = loaded(page);
        return (T) new Gson().fromJson(js.substring(js.indexOf("detail: ") + 8, js.length() - 3), Object.class);
    }

    @Test
    public void pickedMediaGoToThePageAndUploadsToTheBackend() throws Exception {
        MainActivity5 activity = start();
        Fragment portal = awaitPage(activity, "Portal", "/pages/");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // a photo taken sideways (400 x 200, EXIF: turn by 90 degrees), fitted into 100 x 100
        bridge(portal).openCameraPicker("{\"types\":[\"image\"],\"limit\":1,\"imageOptions\":{\"width\":100,\"height\":100,\"compression\":80}}");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(app.getCacheDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().replace("/cache/", ""));
        FileUtils.writeByteArrayToFile(photo, jpeg(400, 200));
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Map<String, Object> image = MediaTest.<List<Map<String, Object>>>detail(portal, "mediaPicked").get(0);
        assertEquals(50.0, image.get("width"));
        assertEquals(100.0, image.get("height"));
        byte[] preview = Base64.decode((String) image.get("previewImage"), Base64.DEFAULT);
        assertEquals(100, BitmapFactory.decodeByteArray(preview, 0, preview.length).getHeight());
        assertEquals((double) photo.length(), image.get("contentLength"));

        // a video from the media picker: a frame as preview and its duration in seconds
        Uri video = WebComponentsTest.Contents.put("content://media.test/video/1", "video/mp4", new byte[2000]);
        WebComponentsTest.Contents.serve("media.test");
        ShadowMediaMetadataRetriever.addFrame(app, video, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        bridge(portal).openMediaPicker("{\"types\":[\"video\"],\"limit\":1,\"imageOptions\":{\"width\":100,\"height\":100,\"compression\":80}}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        Map<String, Object> clip = MediaTest.<List<Map<String, Object>>>detail(portal, "mediaPicked").get(0);
        assertEquals(5.0, clip.get("duration"));
        assertEquals(2000.0, clip.get("contentLength"));
        byte[] frame = Base64.decode((String) clip.get("previewImage"), Base64.DEFAULT);
        assertEquals(64, BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth());

        // uploads: the photo to its upload URL; a file outside the temp folder and an unreachable target fail
        bridge(portal).uploadFiles("[{\"uploadUrl\":\"" + backend.url() + "/uploads/foto.jpg\",\"fileUrl\":\"" + image.get("filename") + "\",\"resourceId\":\"r1\"},"
                + "{\"uploadUrl\":\"" + backend.url() + "/uploads/prefs\",\"fileUrl\":\"../../shared_prefs/x.xml\",\"resourceId\":\"r2\"},"
                + "{\"uploadUrl\":\"http://localhost:1/uploads/v\",\"fileUrl\":\"" + clip.get("filename") + "\",\"resourceId\":\"r3\"}]");
        Map<String, Object> done = detail(portal, "uploadFilesCompleted");
        assertEquals(List.of("r1"), done.get("uploaded"));
        assertEquals(List.of("r2", "r3"), done.get("failed"));
        assertEquals(photo.length(), backend.uploads().get("foto.jpg").bytes);
    }
}
