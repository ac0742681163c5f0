/*
 * Shows a web address passed in the starting intent in a WebView, and serves the page as its
 * native host. onCreate styles the toolbar from application settings, configures the WebView and
 * hands the link to the application's HTML loader; pause, resume and the info button reach the
 * page as window CustomEvents. File uploads run in a fixed order: a stored filePathCallback is
 * answered by handleFileChooserActivityResult once one of the chooser actions has launched its
 * intent through fileChooserLauncher. Camera, contacts and microphone access go through
 * EasyPermissions, and a granted callback re-runs the action that asked for it.
 */
package de.lorvenix.gba.component.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tellavio.webview.TellavioWebViewBridge;
import de.tellavio.webview.WebViewCofigurer;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.application.CustomFileChooserBottomSheetDialog;
import de.lorvenix.gba.component.application.CustomWebChromeClient;
import de.lorvenix.gba.event.ToggleInfoMenuButton;
import de.lorvenix.gba.navigation.MainActivity5;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * View zum anzeigen einer webadresse
 */
public class OpenLinkActivity extends AppCompatActivity implements WebViewContainer, EasyPermissions.PermissionCallbacks, CustomFileChooserBottomSheetDialog.FileChooserActionSheetListener {

    /**
     * Intent extra keys read in onCreate; a missing force_reload extra counts as true.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_LINK = "link";
    public static final String PARAM_FORCE_RELOAD = "force_reload";
    GbaApplication application;
    WebView webView;
    MenuItem infoItem;
    /**
     * Context id from the intent; when set, it becomes the only cookie returned by
     * getContextCookies.
     */
    String contextId;
    CustomWebChromeClient myWebChromeClient;
    public static final String PARAM_CONTEXT_ID = "contextId";
    /**
     * WebView permission request held until the recording permission arrives, then granted and
     * cleared.
     */
    PermissionRequest pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.maplinkcomponent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The application is needed before the toolbar is styled, because it supplies the event
        // bus, the app color and the inverted-icons flag.
        application = (GbaApplication) getApplicationContext();
        // Registration lets ToggleInfoMenuButton events reach onEventMainThread; onDestroy
        // unregisters it again.
        application.getEventBus().register(this);
        toolbar.setBackgroundColor(application.getAppColor());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With inverted icons the toolbar gets black title and back arrow, which suggests a light
        // app color.
        if (application.isInvertedIcons()) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            toolbar.setTitleTextColor(Color.BLACK);
        }

        webView = findViewById(R.id.maplinkcomponent_webview);

        String link = getIntent().getStringExtra(PARAM_LINK);
        contextId = getIntent().getStringExtra(PARAM_CONTEXT_ID);
        if (getIntent().getStringExtra(PARAM_TITLE) != null) {
            setTitle(getIntent().getStringExtra(PARAM_TITLE));
        }
        boolean forceReload = getIntent().getBooleanExtra(PARAM_FORCE_RELOAD, true);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        WebViewCofigurer.configureWebView(networkInfo, application, this, this, true, false);

        // The custom chrome client is installed only when the active fragment's component type is
        // "chat"; otherwise the chrome client stays as configureWebView left it.
        if (application.getActiveFragment() != null && "chat".equals(application.getActiveFragment().getComponentTypeMetaData())) {
            myWebChromeClient = new CustomWebChromeClient(this);
            webView.setWebChromeClient(myWebChromeClient);
        }

        // Loading comes last, so the chrome client above is in place before the page starts.
        application.getHtmlLoader().load(webView, link, forceReload);
    }

    @Override
    public GbaFragment getFragment() { return null;}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The info item starts hidden and appears only after a ToggleInfoMenuButton event; a tap
        // does not act natively but dispatches 'info-button-pressed' to the page.
        infoItem = menu.add("Info");
        if (application.isInvertedIcons()) {
            infoItem.setIcon(R.drawable.outline_info_black_48dp);
        } else {
            infoItem.setIcon(R.drawable.outline_info_white_48);
        }
        infoItem.setCheckable(false);
        infoItem.setVisible(false);
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        infoItem.setOnMenuItemClickListener(item -> {
            if (webView != null) {
                webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('info-button-pressed',{detail: {}} ))");
            }
            return true;
        });

        return true;
    }

    /**
     * Makes the info item visible; infoItem is set in onCreateOptionsMenu.
     */
    public void onEventMainThread(ToggleInfoMenuButton event) {

        infoItem.setVisible(true);
    }


    @Override
    public List<String> getContextCookies() {

        // ggf context-cookie bei server "einchecken"
        if (contextId != null) {
            // For example a context id of "abc" yields the single cookie "contextId=abc"; with no
            // id the method returns null, not an empty list.
            return Collections.singletonList("contextId=" + contextId);
        }

        return null;
    }

    @Override
    public WebView getWebView() {

        return webView;
    }

    @Override
    public boolean handleBackPressed() { return false;}

    @Override
    protected void onDestroy() {

        application.getEventBus().unregister(this);
        if (webView != null) {

            // Blanking and stopping the page and detaching both clients before destroy keeps
            // callbacks from reaching this finished activity; nulling the field makes the null
            // checks in the other handlers skip the dead view.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        if (webView != null) {
            // The page is told it is going to the background before the superclass pauses, while
            // the WebView is still running.
            webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('nativeAppEnterBackground',{detail: {}} ))");
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        if (webView != null) {
            webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('nativeAppEnterForeground',{detail: {}} ))");
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the activity instead of navigating to a parent; the item is still passed to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the web view permission request, granted once the recording permission is available
     *
     * @param permissionRequest
     */
    public void setPendingPermissionRequest(PermissionRequest permissionRequest) {
        pendingRequest = permissionRequest;
    }


    /**
     * Callback from the page's file input; every result path answers it once and then clears it.
     */
    ValueCallback<Uri[]> filePathCallback;
    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    /**
     * EasyPermissions calls this after the microphone request is granted, and onPermissionsGranted
     * may call it too; clearing pendingRequest turns the second call into a no-op.
     */
    @AfterPermissionGranted(WebViewCofigurer.RECORD_AUDIO_PERMISSION)
    public void recordingPermissionGranted() {

        if (pendingRequest != null) {

            // a request is answered once
            WebViewCofigurer.grantMicrophoneOnly(pendingRequest);
            pendingRequest = null;
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // noop
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void useExistingPhotoAction() {
        // the system photo picker comes with Android 13
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");

        fileChooserLauncher.launch(intent);
    }

    /**
     * The launchers are registered as field initializers because registerForActivityResult must
     * run before the activity is started.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::handleFileChooserActivityResult);

    private final ActivityResultLauncher<Intent> contactPickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::handleContactPickerResult);

    /**
     *  Opens the contact picker, requesting the contacts permission first if needed
     */
    @SuppressLint("InlinedApi")
    public void getContactV2() {

        // With the permission granted the picker opens at once; otherwise the request goes out and
        // onPermissionsGranted calls this method again, which then reaches the picker.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

            Intent pickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            contactPickerLauncher.launch(pickerIntent);
            return;
        }

        //  permission not granted for any of the requested items, start requesting permission
        EasyPermissions.requestPermissions(
                this,
                getString(R.string.chat_read_contacts_rationale),
                9666,
                Manifest.permission.READ_CONTACTS);

    }

    @Override
    @SuppressLint({"InlinedApi", "QueryPermissionsNeeded"})
    public void takePhotoAction() {

        // check all required permissions together
        List<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.CAMERA);

        // Below Android 13 the camera also needs storage write permission; both are checked
        // together so one request covers them.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (EasyPermissions.hasPermissions(this, requiredPermissions.toArray(new String[0]))) {

            Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Create the File where the photo should go
            File photoFile = new File(this.getCacheDir(), UUID.randomUUID().toString() + ".jpg");
            // Create a Uri for the file
            cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            captureImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileChooserLauncher.launch(captureImageIntent);
            return;
        }


        //  permission not granted for any of the requested items, start requesting permission
        EasyPermissions.requestPermissions(
                this,
                getString(R.string.resourceuploadfragment_camera_rationale),
                TellavioWebViewBridge.CAMERA_PERMISSION,
                requiredPermissions.toArray(new String[0]));

    }

    @Override
    public void useExistingVideoAction() {
        // Same picker choice as for photos, with the type limited to video.
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("video/*");
        fileChooserLauncher.launch(intent);
    }

    @SuppressLint("QueryPermissionsNeeded")
    @Override
    public void recordVideoAction() {

        // Unlike takePhotoAction, this path checks no permissions and adds no URI grant flag.
        Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Create the File where the video should go
        File videoFile = new File(this.getCacheDir(), UUID.randomUUID().toString() + ".mp4");
        // Create a Uri for the file; a camera answering without data has written the video there
        cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
        captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        fileChooserLauncher.launch(captureVideoIntent);
    }

    @Override
    public void sendFileAction(String[] mimeTypes) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        fileChooserLauncher.launch(intent);

    }

    /**
     * Output URI of the last photo or video capture; it is used when a chooser result carries no
     * data URI.
     */
    Uri cameraImageUri;

    @Override
    public void cancelChooser() {
        if (filePathCallback != null) {
            // Answering null tells the page the selection ended with no file, so its file input
            // can be used again.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }


    /**
     * Callback: Permissions granted
     *
     * @param requestCode
     * @param requestedPerms
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> requestedPerms) {

        // Each permission that is part of the request triggers its own follow-up, so one callback
        // can resume several actions; the location grant is reported through the callback and
        // origin that MainActivity5 keeps in static fields.
        if (requestedPerms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            MainActivity5.activeLocationPermissionsCallback.invoke(MainActivity5.activeLocationOrigin, true, false);
        }

        if (requestedPerms.contains(Manifest.permission.RECORD_AUDIO)) {

            this.recordingPermissionGranted();
        }

        if (requestedPerms.contains(Manifest.permission.CAMERA)) {

            this.takePhotoAction();
        }

        if (requestedPerms.contains(Manifest.permission.READ_CONTACTS)) {

            this.getContactV2();
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> deniedPerms) {

        // Only a location denial is passed on; denied camera, contacts or microphone requests just
        // leave their action undone.
        if (deniedPerms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            MainActivity5.activeLocationPermissionsCallback.invoke(MainActivity5.activeLocationOrigin, false, true);
        }
    }


    /**
     *  Handles the picked contact and sends its name and base64 encoded vCard to the web page
     *
     * @param result
     */
    @SuppressLint("Range")
    public void handleContactPickerResult(ActivityResult result) {

        // Any failure, such as missing data, a missing column or an unreadable vCard, ends in the
        // catch and the page receives no event.
        try {

            if (result.getResultCode() == Activity.RESULT_CANCELED) {
                Log.e("handleContactPickerResult", "canceled");
                return;
            }

            Uri contactUri = result.getData().getData();

            Cursor contactCursor = getContentResolver().query(contactUri, null, null, null, null);

            // Only the first cursor row is read; an empty cursor sends nothing.
            if (contactCursor.moveToFirst()) {
                String name = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String lookupKey = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));

                // build uri from data to create inputstream
                Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                InputStream inputStream = getContentResolver().openAssetFileDescriptor(vcardUri, "r").createInputStream();
                String encodedVcard = Base64.encodeToString(IOUtils.toByteArray(inputStream), Base64.NO_WRAP);
                inputStream.close();

                Map<String, String> contact = new HashMap<String, String>();
                contact.put("vCard", encodedVcard);
                contact.put("name", name);

                Gson gson = new GsonBuilder().create();

                // Serializing twice turns the map into JSON text and then into a JSON string
                // literal, so detail is a string; for name "A" and vCard "QQ==", it becomes
                // "{\"vCard\":\"QQ==\",\"name\":\"A\"}" (map order may vary).
                String detail = gson.toJson(gson.toJson(contact));
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('contactSelected',{detail:"
                        + detail + "}))", null);
            }
            contactCursor.close();

        } catch (Throwable t) {
            Log.e("handleContactPickerResult", "contact not read", t);
        }
    }

    public void handleFileChooserActivityResult(ActivityResult result) {

        // Without a waiting callback there is no page request to answer, so the result is dropped.
        if (filePathCallback == null) {
            return;
        }

        // Results stay null on cancel or failure, which the page reads as no selection.
        Uri[] results = null;
        // Check that the response is a good one
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            // A data URI from the picker wins; a capture app that wrote to EXTRA_OUTPUT may answer
            // RESULT_OK with no data, and then the stored cameraImageUri is sent.
            if (intent != null && intent.getData() != null) {
                results = new Uri[]{intent.getData()};
            } else {
                // If there is no data, then we may have taken a photo
                if (cameraImageUri != null) {
                    results = new Uri[]{cameraImageUri};

                }
            }
        }

        // The callback is cleared after answering so each page request gets exactly one reply.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }
}
