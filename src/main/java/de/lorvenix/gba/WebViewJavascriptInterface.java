/*
 * Gives web pages native features through a single object bound to the WebView as "App": camera
 * capture, image, attachment and file picking, and barcode scanning. Each JavaScript call records
 * what it needs, such as the image id, target file or chooser callback, and starts an activity
 * under one of the request codes. The activity later passes the result to the matching process
 * method, which answers the page by loading a javascript: URL. Scan results arrive instead as
 * IntentResult events on the application event bus. Because getInstance always rebinds the one
 * shared instance, all of this state belongs to the most recently configured WebView.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.tellavio.webview.TellavioWebViewBridge;

import java.io.File;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewJavascriptInterface {
    /**
     * Request codes handed to startActivityForResult so the camera result, the WebView file
     * chooser and the attachment picker can be told apart.
     */
    public static final int CAMERA_RESULT = 8111;
    public static final int FILE_CHOOSER_RESULT = 2333;
    public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;
    /**
     * Created lazily by getInstance. WebViewCofigurer's file-chooser callback also reads it
     * directly.
     */
    public static WebViewJavascriptInterface instance;
    private Activity activity;
    private WebView caller;
    private GbaApplication application;
    /**
     * Pending capture state from takePicture, read by processCameraResult. Only one capture can be
     * pending, since a new call overwrites both fields.
     */
    private File lastfile;
    private String lastImageId;
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Creates the instance once and rebinds it on every call to the given application, activity
     * and WebView.
     */
    public static WebViewJavascriptInterface getInstance(GbaApplication application, Activity activity, WebView webView) {
        if (instance == null) {
            instance = new WebViewJavascriptInterface();
        }
        instance.setContext(application, activity, webView);
        return instance;
    }


    public void setContext(GbaApplication application, Activity activity, WebView webView) {
        this.activity = activity;
        this.caller = webView;
        this.application = application;
        // Registers on the event bus only once, however often the context is rebound. That
        // registration is what lets the bus deliver IntentResult objects to onEventMainThread.
        if (!application.getEventBus().isRegistered(this)) {
            application.getEventBus().register(this);
        }
    }

    @JavascriptInterface
    public void takePicture(String id) {
        this.lastImageId = id;
        // Both camera and storage permissions are required. Without them, only the permission
        // request is made and nothing is retried here, so the page has to call takePicture again.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            lastfile = CameraHelper.createImageFile("webview");
            // The file is shared with the camera app through a FileProvider whose authority is the
            // package name plus ".fileprovider".
            Intent intent = CameraHelper.createCameraIntent("webview", FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastfile));
            application.setActivityStarted(true);
            activity.startActivityForResult(intent, CAMERA_RESULT);


        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    TellavioWebViewBridge.CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    @JavascriptInterface
    public void openImagePicker() {
        // Without an id, the result is reported under "chat".
        openImagePicker("chat");
    }

    @JavascriptInterface
    public void openImagePicker(String id) {
        this.lastImageId = id;

        // Asks for the same camera and storage permissions as takePicture before opening the
        // picker.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            application.setActivityStarted(true);
            CropImage.startPickImageActivity(activity);
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    TellavioWebViewBridge.CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        }
    }

    @JavascriptInterface
    public void openAttachmentPicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any MIME type.
        intent.setType("*/*");
        activity.startActivityForResult(intent, FILE_ATTACHMENT_PICKER_RESULT);
    }

    public void processAttachmentPickerResult(Intent data) {
        try {
            // Only opens and closes the picked content to check that it is readable, and nothing
            // is sent to the page. A failure, including a null Intent or URI, is logged.
            application.getContentResolver().openInputStream(data.getData()).close();
        } catch (Throwable t) {
            Log.e("Fehler", "attachment not readable", t);
        }
    }

    @JavascriptInterface
    public void openCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("");
        integrator.setBeepEnabled(true);
        // Clears SpecialUrlHandler.lastQRActivator before scanning starts.
        SpecialUrlHandler.lastQRActivator = null;
        integrator.initiateScan();
    }


    public void onEventMainThread(IntentResult barcodeResult) {
        // Calls the page's onScanResult(format, contents). String.valueOf turns a null format or
        // content into the text "null" before escaping.
        caller.loadUrl("javascript:" + "onScanResult('" + escapeJs(String.valueOf(barcodeResult.getFormatName())) + "', '" + escapeJs(String.valueOf(barcodeResult.getContents())) + "')");
    }

    // Makes a value safe to embed in a single-quoted JavaScript string inside a javascript: URL
    private static String escapeJs(String value) {
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. "%" becomes \x25 because javascript: URLs are percent-decoded, so "50%" ends up
        // as 50\x25 and reaches the page unchanged as "50%".
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void processCameraResult(Intent data) {
        try {

            // The Intent is not used here. The photo is read from lastfile, which takePicture set,
            // after CameraHelper has processed it with the arguments 900, 600 and 90.
            CameraHelper.processCameraResult(this.lastfile, 900, 600, 90);

            byte[] bytes = FileUtils.readFileToByteArray(this.lastfile);
            // NO_WRAP keeps the Base64 text on a single line, so it fits inside the quoted
            // argument of the javascript: URL.
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            caller.loadUrl("javascript:" + "onImageResult('" + lastImageId + "', '" + base64 + "')");
        } catch (Exception e) {
            Log.e("Fehler", "camera image not processed", e);
        }
    }


    public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // Stores the WebView's callback so that processFileChooserResult can answer it when the
        // chooser activity returns.
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        activity.startActivityForResult(intent, FILE_CHOOSER_RESULT);

    }

    public void processFileChooserResult(Intent data) {
        // Always returns exactly one URI, the one from the result Intent.
        Uri[] result = new Uri[1];
        result[0] = data.getData();
        filePathCallback.onReceiveValue(result);
    }

    @JavascriptInterface
    public void checkPasteboard() {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.hasPrimaryClip();
    }
}
