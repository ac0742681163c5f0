/*
 * Lets a web page request an image and get it back as Base64. setContext must run first, because
 * it stores the activity, application and WebView and registers on the event bus. handle records
 * the request id and either opens a source chooser at once or asks for permissions and waits for
 * CameraAccessGrantedEvent. processResult sends the chosen or captured image to the cropper.
 * processCroppedResult then calls the page's onImageResult with the id and the encoded bytes.
 */
package de.tellavio.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * {@link ISpecialUrlHander} for images selection
 *
 */
public class ImageSelectHandler implements ISpecialUrlHander {

    public static final String PREFIX = "imgselect://";

    /**
     * Id of the pending request. A new handle call overwrites it, so only the latest request is
     * answered.
     */
    String lastImageId;

    Activity activity;

    GbaApplication app;

    private WebView caller;

    /**
     * Content Uri of the camera target file, set by doImageSelect. processResult falls back to the
     * camera bitmap extra only while this is null.
     */
    private Uri outputFileUri;

    public void setContext(Activity context, WebView webView) {
        activity = context;
        app = (GbaApplication) activity.getApplicationContext();
        caller = webView;
        if (!app.getEventBus().isRegistered(this)) {
            app.getEventBus().register(this);
        }

    }

    @Override
    public boolean handle(String value) {
        lastImageId = StringUtils.removeStart(value, PREFIX);

        List<String> missingPerms = new ArrayList();
        missingPerms.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // From API 33 on the storage permission is dropped, so only CAMERA is
        // checked and requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missingPerms.clear();
        }

        missingPerms.add(Manifest.permission.CAMERA);

        if (!EasyPermissions.hasPermissions(activity, missingPerms.toArray(new String[0]))) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    TellavioWebViewBridge.CAMERA_PERMISSION, missingPerms.toArray(new String[0]));

        } else {
            doImageSelect();
        }
        // Returns false on both paths, because the result reaches the page later and
        // asynchronously.
        return false;
    }

    /**
     * Called through the event bus when the permission grant is posted. Unregistering afterwards
     * stops later grants from opening another chooser until setContext registers again.
     */
    public void onEventMainThread(TellavioWebViewBridge.CameraAccessGrantedEvent event) {
        doImageSelect();
        app.getEventBus().unregister(this);
    }

    private void doImageSelect() {
        app.setActivityStarted(true);
        // Determine Uri of camera image to  save.
        File imageFile = new File(activity.getCacheDir(), UUID.randomUUID().toString() + ".jpg");
        outputFileUri = FileProvider.getUriForFile(
                activity, app.getPackageName() + ".fileprovider", imageFile);

        Intent captureIntent = CameraHelper.createCameraIntent(outputFileUri);
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_CHOOSER);
        pickIntent.putExtra(Intent.EXTRA_INTENT, getIntent);

        // Camera and gallery are added as initial intents, so they appear in the same chooser
        // dialog as the GET_CONTENT picker.
        Intent[] extraIntents = {captureIntent, galleryIntent};

        pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        pickIntent.putExtra(Intent.EXTRA_TITLE, "Bildquelle auswählen");

        // The result returns to the activity under request code 6543, not under one of the
        // bridge's picker codes.
        activity.startActivityForResult(pickIntent, 6543);

    }

    /**
     * results for image selection
     *
     * @param intent
     */
    @Override
    public void processResult(Intent intent) {
        // multiple selected images
        if (intent != null && intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();

            // Only the first of several selected images is cropped, at quality 95 with a requested
            // size of 2000 by 2000. The other items are dropped.
            int count = clipData.getItemCount();

            if (count > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                // show cropper with first item
                CropImage.activity(item.getUri())
                        .setOutputCompressQuality(95)
                        .setRequestedSize(2000,2000)
                        .setActivityTitle("Bild anpassen")
                        .setAllowRotation(true)
                        .start(activity);
            }

            return;
        }

        if  (intent != null && intent.getClipData() == null && intent.getDataString() != null ) {
            // selected via file picker

            if (intent.getDataString() != null) {
                CropImage.activity(intent.getData())
                        .setRequestedSize(1000,1000)
                        .setActivityTitle("Bild anpassen")
                        .setAllowRotation(true)
                        .start(activity);
                return;
            }

        }



        try {
            // doImageSelect normally sets outputFileUri, so this branch runs only without it. The
            // bitmap in the "data" extra is then stored in MediaStore, and the Uri that comes back
            // is used.
            if (outputFileUri == null) {
                // this is from the camera (one active)
                Bitmap bitmap = (Bitmap) intent.getExtras().get("data");

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String path = MediaStore.Images.Media.insertImage(
                        activity.getContentResolver(),
                        bitmap, "Title", null);
                outputFileUri = Uri.parse(path);
            }

            // all ways

            CropImage.activity(outputFileUri).
                    setOutputCompressQuality(95)
                    .setRequestedSize(1000, 1000)
                    .setActivityTitle("Bild anpassen")
                    .setAllowRotation(true).start(activity);

        } catch (Throwable e) {
            // Any failure here, including a null intent on this path, is only logged, and the page
            // gets no callback.
            Log.e("IMAGE", "error obtaining image data", e);
            return;
        }



    }

    /**
     * Reads the whole cropped file into memory. On any failure the error is logged and
     * onImageResult is not called.
     */
    public void processCroppedResult(CropImage.ActivityResult result) {
        try {
            byte[] data;
            try (InputStream in = app.getContentResolver().openInputStream(result.getUri())) {
                data = IOUtils.toByteArray(in);
            }
            // NO_WRAP keeps the Base64 text free of line breaks, and the Base64 alphabet has no
            // quotes, so it can sit unescaped inside the single-quoted JavaScript literal.
            caller.loadUrl("javascript:onImageResult('" + escapeJsString(lastImageId) + "', '" + android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP) + "')");
        } catch (Exception e) {
            Log.e("SpecialUrlHandler", "Error:", e);
        }

    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
