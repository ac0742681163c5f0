/*
 * Connects page script in a WebView to native Android features: methods marked as
 * JavascriptInterface start activities (camera, pickers, code scanner, links, settings), post
 * events on the application's event bus, or hand work to the media upload handler. Results arrive
 * later through the process methods and the onEventMainThread handlers, which pass them into the
 * page by loading javascript: URLs on the currently bound WebView. One shared instance lives in a
 * static field, and getInstance rebinds its activity, WebView and fragment on every call. Request
 * methods store state such as the image id, the photo file or the file chooser callback, and the
 * matching result method reads it back, so a second request of the same kind overwrites the first
 * before its result is handled.
 */
package de.tellavio.webview;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.theartofdev.edmodo.cropper.CropImage;

import de.tellavio.DialogClickCallback;
import de.tellavio.DialogHelper;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.lorvenix.gba.component.itemtracker.GoogleMapsBasedItemTrackerFragment;
import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.OpenUrlInternalEvent;
import de.lorvenix.gba.event.PickContactEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.gba.event.ToggleInfoMenuButton;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.gba.utils.StringUtils;
import de.lorvenix.portal.dto.component.ComponentType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Native App - HTML Bridge.
 */
public class WebViewJavascriptInterface implements TellavioWebViewBridge {
    /**
     * Request codes passed to startActivityForResult: CAMERA_RESULT by takePicture,
     * FILE_CHOOSER_RESULT by showFileChooser and FILE_ATTACHMENT_PICKER_RESULT by
     * openAttachmentPicker.
     */
    public static final int CAMERA_RESULT = 8111;
    public static final int FILE_CHOOSER_RESULT = 2333;
    public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;
    public static final int VIDEO_PICKER_RESULT = 2335;
    public static final int PICK_CONTACT_RESULT = 5742;
    public static final int MEDIA_PICKER_RESULT = 2337;
    /**
     * Sound name that playAudio maps to the bundled chat-send clip; any other name plays the
     * default notification tone instead.
     */
    static final String AUDIO_SEND_MESSAGE = "chatSendAudio";
    /**
     * Created on the first getInstance call and reused for every later container.
     */
    public static WebViewJavascriptInterface instance;
    private Activity activity;
    private WebView caller;
    /**
     * Photo file created by takePicture; processCameraResult reads it back after the camera app
     * has written into it.
     */
    private File lastfile;
    /**
     * Id sent by the page with a picture request and echoed to onImageResult, so the page knows
     * which image the data belongs to.
     */
    private String lastImageId;
    private AudioManager audio;
    private MediaPlayer mediaPlayer;
    private File lastImageFile;

    /**
     * WebView file chooser callback stored by showFileChooser; processFileChooserResult answers it
     * with the chosen URIs, or with null when no data came back.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Either 1 or 2, set by whichever scanner method started the scan, and used to pick how the
     * scanned result is sent to the page.
     */
    private int codeScanCallbackVersion = 1;

    private GbaApplication application;

    private GbaFragment fragment;

    Integer userScaleHeight = 900;
    Integer userScaleWidth = 1200;

    /**
     * returns the shared interface instance (created on the first call) and updates its context.
     */
    public static WebViewJavascriptInterface getInstance(GbaApplication application, Activity activity, WebViewContainer container) {
        // The instance is created lazily; nothing else in the class assigns it.
        if (instance == null) {
            instance = new WebViewJavascriptInterface();
        }
        // Rebinding happens on every call, so results always go to the WebView of the container
        // passed most recently.
        instance.setContext(application, activity, container.getWebView(), container.getFragment());
        return instance;
    }

    public void setContext(GbaApplication application, Activity activity, WebView caller, GbaFragment fragment) {
        this.activity = activity;
        this.caller = caller;
        this.application = application;
        this.fragment = fragment;

        // The check keeps the shared instance from being registered on the bus a second time when
        // setContext runs again.
        if (!application.getEventBus().isRegistered(this)) {
            application.getEventBus().register(this);
        }

        // Binds the media upload handler to the same activity and WebView, so its results reach
        // the same page.
        application.getMediaUploadHandler().setContext(activity, caller);

        audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // A new player for the chat-send clip is created on each call and replaces the previous
        // one.
        mediaPlayer = MediaPlayer.create(application, R.raw.chat_send);
    }

    /**
     * loggt javascript fehler aus dem webview.
     */
    @android.webkit.JavascriptInterface
    public void logError(String message, String url, int line, int column) {

        Log.e("WebViewError", "Message: " + message + ", Source: " + url + ", Line: " + line + ", Column: " + column);
    }

    @Override
    @android.webkit.JavascriptInterface
    public int version() {
        // Reports the app's build number so page script can check which bridge features are
        // available.
        return de.lorvenix.gba.Build.VERSION_NUMBER;
    }

    /**
     * With location permission granted, posts a RequestLocationEvent, and the position reaches the
     * page later through onEventMainThread(LocationUpdateEvent); without it, only the permission
     * dialog is shown and this call sends nothing to the page.
     */
    @Override
    @android.webkit.JavascriptInterface
    public void requestLocation() {
        //fordern rechte an, wenn benötigt.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            //eventbus -> letzte bekannte position holen.
            application.getEventBus().post(new RequestLocationEvent(true));
        } else {
            //permission anfragen
            EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt",
                    LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    //zustande gekommenes LocationUpdate zum HTML webview schicken:
    public void onEventMainThread(LocationUpdateEvent locationEvent) {
        // Builds the event detail; for example, latitude 52.5 and longitude 13.4 become
        // {"geoLat":52.5,"geoLng":13.4}, and the page receives them as a locationDetermined window
        // event.
        Map<String, Object> params = new HashMap<>();
        params.put("geoLat", locationEvent.location.getLatitude());
        params.put("geoLng", locationEvent.location.getLongitude());
        String javascriptpayload = new GsonBuilder().create().toJson(params);
        caller.loadUrl("javascript:window.dispatchEvent(new CustomEvent('locationDetermined',{detail: " + javascriptpayload + "}))");
        //location updates abstellen, wenn niemand sonst darauf hoert.
        if (!GoogleMapsBasedItemTrackerFragment.listeningToLocationUpdates) {
            // Tracking keeps running only while the item tracker's static flag shows it is still
            // listening.
            application.getEventBus().post(new StopLocationTrackingEvent());
        }
    }

    @android.webkit.JavascriptInterface
    public void takePicture(String imageid) {
        // The id is stored before the permission check, so it is replaced even when only the
        // permission dialog appears.
        lastImageId = imageid;
        //foto aufnehmen
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //bild aufnehmen:
            lastfile = CameraHelper.createImageFile("webview");
            // A FileProvider URI under the package name plus ".fileprovider" lets the external
            // camera app write into the app's own file.
            Uri fileurl = FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastfile);
            Intent intent = CameraHelper.createCameraIntent(fileurl);
            application.setActivityStarted(true);
            activity.startActivityForResult(intent, CAMERA_RESULT);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @android.webkit.JavascriptInterface
    public void openUrl(String url, boolean external) {
        // Empty URLs are ignored without any reply to the page.
        if (StringUtils.isEmpty(url)) return;
        if (external) {
            //im browser oeffnen
            application.setActivityStarted(true);
            // External URLs open in a Custom Tab; internal ones are posted as an
            // OpenUrlInternalEvent and replace the main view.
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
        } else {
            //im main view_ oeffnen, nicht als neues overlay, sondern als ersatz view_
            application.getEventBus().post(new OpenUrlInternalEvent(url));
        }
    }

    @android.webkit.JavascriptInterface
    public void openLink(String url, String target, String title) {
        if (StringUtils.isEmpty(url)) return;
        if (url.startsWith("https//")) {
            url = "https://" + StringUtils.removeStart(url, "https//");
        }

        // The PDF check comes first, so a URL ending in ".pdf" opens in a Custom Tab whatever the
        // target is.
        if (url.endsWith(".pdf")) {
            //pdf in custom tab oeffnen
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
        } else if ("external".equalsIgnoreCase(target)) {
            //explizit extern oeffnen.
            application.setActivityStarted(true);
            // ACTION_VIEW lets the system choose which app handles the URL.
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(openIntent);
        } else if ("inline".equalsIgnoreCase(target)) {
            // "inline" is handled the same way as openUrl with external set to false.
            application.getEventBus().post(new OpenUrlInternalEvent(url));
        } else {
            //im eigenen view_ oeffnen
            Intent intent = new Intent(activity, OpenLinkActivity.class);
            // The title extra is optional; an empty title leaves it out.
            if (StringUtils.isNotEmpty(title)) {
                intent.putExtra("title", title);
            }
            intent.putExtra("link", url);
            // The fragment can be null, so component metadata is added only when one is bound.
            if (fragment != null) {
                intent.putExtra("componentTypeMetaData", fragment.getComponentTypeMetaData());
            }
            activity.startActivity(intent);

        }
    }

    //bild oder video holen
    @android.webkit.JavascriptInterface
    public void openImagePicker() {
        // The variant without arguments uses "chat" as the image id.
        openImagePicker("chat");
    }

    @android.webkit.JavascriptInterface
    public void openImagePicker(String imageId) {
        lastImageId = imageId;
        //foto aus kamera oder gallerie auswaehlen
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //gallery oder camera image holen.
            application.setActivityStarted(true);
            // The cropper library opens a camera-or-gallery chooser; its result is delivered to
            // the activity, not to this object.
            CropImage.startPickImageActivity(activity);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    /**
     * Ueber den media upload handler files anderer art holen und uploaden
     */
    @Override
    @android.webkit.JavascriptInterface
    public void openMediaPicker(String json) {
        // Passes the JSON request on unchanged; parsing and the upload are handled by the media
        // upload handler.
        application.getMediaUploadHandler().openMediaPicker(json);
    }

    @Override
    @android.webkit.JavascriptInterface
    public void openCameraPicker(String json) {
        application.getMediaUploadHandler().openCameraPicker(json);
    }


    /**
     * Laedt dateien ueber den media upload handler hoch.
     */
    @android.webkit.JavascriptInterface
    public void uploadFiles(String json) {
        application.getMediaUploadHandler().uploadFiles(json);
    }

    @android.webkit.JavascriptInterface
    public void restartApp(String componentId) {
        //restart app by showing splash screen:
        Intent intent = new Intent(activity, SplashScreen.class);
        // NEW_TASK starts the splash screen in a new task, which restarts the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An optional component id is passed to the splash screen when one is given.
        if (StringUtils.isNotEmpty(componentId)) {
            intent.putExtra("componentId", componentId);
        }
        activity.startActivity(intent);
    }


    @android.webkit.JavascriptInterface
    public void closeView() {
        // Only a link view hosted in OpenLinkActivity is finished; in any other activity the call
        // does nothing.
        if (activity instanceof OpenLinkActivity) {
            activity.finish();
        }
    }

    public void onMediaPickerResult(Intent data) throws Exception {
        application.getMediaUploadHandler().onMediaPickerResult(data);
    }

    @android.webkit.JavascriptInterface
    public void openAttachmentPicker() {
        Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickerIntent.setType("*/*");
        activity.startActivityForResult(pickerIntent, FILE_ATTACHMENT_PICKER_RESULT);
    }

    public void processAttachmentPickerResult(Intent resultIntent) {
        try {
            // Opens the picked content and closes it again at once, so this only checks that it
            // can be read; any Throwable, including one from a missing result URI, is caught and
            // logged.
            InputStream is = application.getContentResolver().openInputStream(resultIntent.getData());
            is.close();
        } catch (Throwable e) {
            Log.e("Fehler", "attachment not readable", e);
        }
    }

    @android.webkit.JavascriptInterface
    public void openCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("");
        integrator.setBeepEnabled(true);
        // The static lastQRActivator is cleared before every scan, in both scanner variants.
        SpecialUrlHandler.lastQRActivator = null;
        // Version 1 makes the result go to the page's global onScanResult function.
        this.codeScanCallbackVersion = 1;
        integrator.initiateScan();
    }

    /**
     * QR code scanner im hochformat, ergebnis kommt als 'qr-code-scanned' event.
     */
    @android.webkit.JavascriptInterface
    public void openCodeScannerV2() {
        //den QR code scanner oeffnen, zust. activity wird auf Intent Result horchen.
        //und events feuern
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        // The portrait capture activity replaces the scanner library's default capture screen.
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setBeepEnabled(true);
        SpecialUrlHandler.lastQRActivator = null;
        // Version 2 makes the result go out as a qr-code-scanned window event.
        this.codeScanCallbackVersion = 2;
        integrator.initiateScan();
    }

    /**
     * Escapes the scanned text before putting it inside a single-quoted JavaScript string.
     * Backslashes are doubled first, then quotes and newlines are escaped; for example a'b\c
     * becomes a'b\\c and then a\'b\\c. If quotes were escaped first, their new backslashes would
     * be doubled again and the string would break.
     */
    public void onEventMainThread(com.google.zxing.integration.android.IntentResult event) {
        //event.getContents(): gescannter inhalt.
        //es kann zu zeilenumbruch kommen, der wuerde den script abbrechen.
        String content = event.getContents();
        //replaceAll nicht, wegen regex.
        content = content.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
        if (codeScanCallbackVersion == 1) {
            // Sends the format name and the content, e.g. onScanResult('QR_CODE', '...').
            caller.loadUrl("javascript:onScanResult('" + event.getFormatName() + "', '" + content + "')");
        } else {
            caller.loadUrl("javascript:window.dispatchEvent(new CustomEvent('qr-code-scanned',{detail:'" + content + "'}))");
        }
    }

    public void processCameraResult(Intent resultIntent) {
        try {
            //rescale and orient image
            CameraHelper.processCameraResult(lastfile, 900, 600, 90);
            //base64 encode:

            byte[] convertedImage = FileUtils.readFileToByteArray(lastfile);
            // NO_WRAP keeps line breaks out of the Base64 text, since a line break would end the
            // JavaScript string literal.
            String js64encoded = Base64.encodeToString(convertedImage, Base64.NO_WRAP);
            //send result to webview
            caller.loadUrl("javascript:onImageResult('" + lastImageId + "', '" + js64encoded + "')");
            return;
        } catch (Exception e) {
            // On failure the error is only logged, and the page receives no onImageResult call.
            Log.e("WebViewJavascriptInterface", "camera image not processed", e);
        }
    }


    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        // The callback is kept so processFileChooserResult can answer the WebView once the picker
        // returns.
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, params.getAcceptTypes());
        // Multiple selection is allowed, which is why the result may come back as ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, FILE_CHOOSER_RESULT);

    }

    public void processFileChooserResult(Intent data) {
        // No data means the picker was cancelled; the callback gets null.
        if (data == null) {
            filePathCallback.onReceiveValue(null);
            return;
        }

        // A single selection arrives in getData and is wrapped in a one-element array.
        Uri localFileUri = data.getData();
        if (localFileUri != null) {
            Uri[] results = new Uri[]{localFileUri};
            filePathCallback.onReceiveValue(results);
            return;
        }

        // Multiple selections arrive only in ClipData, one URI per item, in the order the items
        // are listed.
        ClipData clipdata = data.getClipData();
        int count = clipdata.getItemCount();
        Uri urls[] = new Uri[count];
        for (int i = 0; i < count; i++) {
            ClipData.Item item = clipdata.getItemAt(i);
            urls[i] = item.getUri();
        }
        this.filePathCallback.onReceiveValue(urls);
    }

    @android.webkit.JavascriptInterface
    public void checkPasteboard() {
        //can i process pasted media?
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.hasPrimaryClip();
    }

    @android.webkit.JavascriptInterface
    public void navigate(String focusComponentName, String selectKeys, String type) {
        //navigate to foreign channel id, e.g. application or chat channel...
        Gson gson = new GsonBuilder().create();
        // Gson parses into a raw Map, so JSON numbers in selectKeys come back as Double values.
        Map<String, Object> paramMap = gson.fromJson(selectKeys, Map.class);
        // Without a type, the enum name of the component's type is used, e.g.
        // ComponentType.Application gives "Application".
        if (type == null) {
            ComponentType componentType = application.getDeviceInfo().getTypeByComponentName(focusComponentName);
            type = componentType.name();
        }
        // For a chat channel, the component's own type is checked again: an application component
        // opens through SelectComponentEvent with the parameters, and anything else opens the chat
        // activity.
        if ("ChatChannel".equals(type)) {
            //open new chat activity.
            ComponentType componentType = application.getDeviceInfo().getTypeByComponentName(focusComponentName);
            // channelId is cast to String, so the page must send it as a JSON string.
            String focusChannelId = (String) paramMap.get("channelId");
            if (ComponentType.Application.equals(componentType)) {
                //open this application view_ instead:
                SelectComponentEvent componentEvent = new SelectComponentEvent(focusComponentName, paramMap);
                application.getEventBus().post(componentEvent);
                return;
            }
            //not an application: show chat activity.
            SpecialUrlHandler.openChatActivity(activity, focusComponentName, focusChannelId);

        } else if ("Application".equals(type)) {
            // Application components receive the parsed parameters; Profile and all other types
            // get only the component name.
            SelectComponentEvent componentEvent = new SelectComponentEvent(focusComponentName, paramMap);
            application.getEventBus().post(componentEvent);
        } else if ("Profile".equals(type)) {
            SelectComponentEvent componentEvent = new SelectComponentEvent(focusComponentName);
            application.getEventBus().post(componentEvent);
        } else {
            //just open this component
            SelectComponentEvent componentEvent = new SelectComponentEvent(focusComponentName);
            application.getEventBus().post(componentEvent);
        }
    }

    @android.webkit.JavascriptInterface
    public void downloadFiles(String jsonPayload) {
        //download files

        Gson gson = new GsonBuilder().create();

        List<Map<String, String>> results = gson.fromJson(jsonPayload, List.class);
        for (Map<String, String> file : results) {

            String fileName = file.get("filename");
            String contentType = file.get("contentType");
            String fileUrl = file.get("url");

            // A name that resolves outside the public Downloads folder is logged and skipped, and
            // the other files are still queued.
            if (!isInsideDownloadDir(fileName)) {
                Log.e("WebViewJavascriptInterface", "invalid download file name");
                continue;
            }

            Uri uri = Uri.parse(fileUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // DownloadManager saves the file under the public Downloads folder using the given
            // name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setMimeType(contentType);
            request.allowScanningByMediaScanner();
            // The system notification stays visible while downloading and after the download
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);


        }
        // The hint dialog is shown once after the loop, however many files were queued, including
        // none.
        new DialogHelper().showSingle(activity, activity.getString(R.string.teamshare_dowload_title), R.drawable.download_48dp_black,
                activity.getString(R.string.teamshare_dowload_hint), activity.getString(R.string.default_ok), new DialogClickCallback() {
                    @Override
                    public void click(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });

    }

    private static boolean isInsideDownloadDir(String fileName) {
        // A null name counts as inside the folder.
        if (fileName == null) {
            return true;
        }
        try {
            // Canonical paths resolve "..", "." and symbolic links before the paths are compared.
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            // The trailing separator stops a sibling such as "Download2" from matching and rejects
            // the folder itself; "sub/a.pdf" passes, while "../a.pdf" resolves to the parent
            // folder and fails.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // When a path cannot be resolved, the file counts as outside and is skipped.
            return false;
        }
    }


    @android.webkit.JavascriptInterface
    public boolean pushNotificationEnabled() {
        //ab API 33 ist fuer notifications eine laufzeit-berechtigung noetig:
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33, posting notifications needs the POST_NOTIFICATIONS runtime permission,
            // so the answer depends on whether it was granted.
            return EasyPermissions.hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS);
        }
        // Below API 33 notifications need no runtime permission, so true is returned without any
        // check.
        return true;
    }

    @android.webkit.JavascriptInterface
    public void openPushSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's details page in system settings.
        Uri uri = Uri.parse("package:" + application.getPackageName());
        intent.setData(uri);
        application.setActivityStarted(true);
        activity.startActivity(intent);
    }

    @android.webkit.JavascriptInterface
    public void openPushNotificationSettings() {
        // Opens the same app details screen as openPushSettings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + application.getPackageName());
        intent.setData(uri);
        application.setActivityStarted(true);
        activity.startActivity(intent);
    }

    @Override
    @android.webkit.JavascriptInterface
    public boolean isNativeAndroid() {
        // Lets page script detect that it runs inside the Android app.
        return true;
    }

    @Override
    @android.webkit.JavascriptInterface
    public boolean isNativeIOS() {
        return false;
    }

    @android.webkit.JavascriptInterface
    public void toggleInfoButton() {
        // Only posts the event; the button itself is toggled by whichever bus subscriber receives
        // ToggleInfoMenuButton.
        application.getEventBus().post(new ToggleInfoMenuButton());
    }

    /**
     * opens contact activity from vue code.
     *
     * @throws Exception
     */
    @android.webkit.JavascriptInterface
    public void getContactV2() throws Exception {
        //hole die onPickContact v2 auf dem link view.
        if (activity instanceof OpenLinkActivity) {
            ((OpenLinkActivity) activity).getContactV2();
        } else {
            //oeffne contact activity eines chat activity.
            application.getEventBus().post(new PickContactEvent());
        }
    }

    @android.webkit.JavascriptInterface
    public void storeContact(String vCard64Encoded) throws Exception {
        // Decodes the Base64 text with Base64.DEFAULT and builds the string with the platform's
        // default charset.
        String vCard = new String(Base64.decode(vCard64Encoded, Base64.DEFAULT));
        //vcard als file in storage zeug speichern -> sharen...
        File imageDir = new File(application.getFilesDir(), "images");
        // The fixed name means each call overwrites the previous import.vcf.
        File file = new File(imageDir, "import.vcf");
        FileUtils.writeStringToFile(file, vCard);
        //rufe intent view... name egal?
        Uri fileUri = FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", file);
        // Opens the vCard in whatever app handles text/vcard, which can then import the contact.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(fileUri, "text/vcard");
        // The read grant lets the receiving app open the FileProvider URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(i);
    }

    public void processContactPickerResult(Intent data) throws Exception {
        Uri contactData = data.getData();
        // A null projection returns all columns of the picked contact.
        Cursor c = activity.getContentResolver().query(contactData, null, null, null, null);
        // Only the first row is used; when the cursor is empty, nothing is sent to the page.
        if (c.moveToFirst()) {
            //name
            String name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            //vcard string:
            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // The lookup key selects the contact's vCard export from the contacts provider.
            Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor fd = activity.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
            InputStream inputStream = fd.createInputStream();
            byte[] buf = IOUtils.toByteArray(inputStream);
            inputStream.close();
            fd.close();
            // NO_WRAP keeps the Base64 vCard on one line inside the JSON payload.
            String vCard = Base64.encodeToString(buf, Base64.NO_WRAP);

            //send result to html.
            Map<String, Object> params = new HashMap<>();
            params.put("vCard", vCard);
            params.put("name", name);
            String javascriptpayload = new GsonBuilder().create().toJson(params);
            // The JSON text is wrapped in single quotes, so the page receives the contactSelected
            // detail as a string that it has to parse itself.
            caller.loadUrl("javascript:window.dispatchEvent(new CustomEvent('contactSelected',{detail:'" + javascriptpayload + "'}))");
            // The cursor is closed on both paths, after a sent result and when nothing was found.
            c.close();
            return;
        }
        c.close();
    }

    @android.webkit.JavascriptInterface
    public void playAudio(String sound) {
        // A notification volume of 0 means silent mode, and then nothing is played.
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (currentVolume != 0) {
            if (WebViewJavascriptInterface.AUDIO_SEND_MESSAGE.equals(sound)) {
                //play chat audio
                try {
                    // Errors from the player are logged and ignored, so a failed sound never
                    // reaches the page.
                    mediaPlayer.start();
                } catch (Exception e) {
                    //ignore
                    Log.e("WebViewJavascriptInterface", "error playing audio");
                }

            } else {
                // Any other sound name plays the system's default notification tone.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                RingtoneManager.getRingtone(activity, uri).play();
            }
        }
    }

}
