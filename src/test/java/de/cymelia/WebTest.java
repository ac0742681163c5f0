package de.cymelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;


import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.WebViewJavascriptInterface;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Helpers of the web-view tests: a component's page, its bridge App, content of other apps. */
public abstract class WebTest extends AppTest {

    static String loaded(Fragment f) {
        return shadowOf(((WebViewContainer) f).getWebView()).getLastLoadedUrl();
    }

    /** opens the component from the menu (title null: takes the one shown) and waits for its page */
    static Fragment page(MainActivity5 activity, String title) {
        Fragment f = title != null ? open(activity, title) : activity.getFragmentManager().findFragmentById(de.lorvenix.R.id.content_frame);
        await(() -> loaded(f) != null && loaded(f).contains("/pages/"));
        return f;
    }

    /** the screen last started for a result returns OK with that data */
    static void answer(Activity activity, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    /** the user allows the permissions the activity asked for with that code */
    void allow(Activity activity, int code, String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length]; // PERMISSION_GRANTED is 0
        activity.onRequestPermissionsResult(code, permissions, granted);
    }

    static WebViewJavascriptInterface bridge(Fragment f) {
        return (WebViewJavascriptInterface) shadowOf(((WebViewContainer) f).getWebView()).getJavascriptInterface("App");
    }

    /** content of other apps: uri -> type and data (of a contact: name \0 lookup key) */
    public static class Contents extends ContentProvider {
        static final Map<String, String[]> ITEMS = new HashMap<>();

        static Uri put(String uri, String type, byte[] data) {
            ITEMS.put(uri, new String[]{type, new String(data, StandardCharsets.ISO_8859_1)});
            // as a stream too: closing a provider's file needs java.io opened to Robolectric
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(data));
            Robolectric.buildContentProvider(Contents.class).create(Uri.parse(uri).getAuthority());
            return Uri.parse(uri);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return ITEMS.getOrDefault(uri.toString(), new String[1])[0]; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"display_name", "lookup"});
            c.addRow(ITEMS.get(uri.toString())[1].split("\0"));
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File f = File.createTempFile("item", null);
                FileUtils.writeStringToFile(f, ITEMS.get(uri.toString())[1], StandardCharsets.ISO_8859_1);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
