package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.lorvenix.R;
import de.lorvenix.gba.component.ResourceManagementFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.WebViewJavascriptInterface;
import io.paperdb.Paper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Job 6: the web components (application, resource upload, resource management) as the menu opens them. */
public class WebComponentsTest extends AppTest {

    /** content of other apps (contacts, gallery) as a content provider serves it: uri -> type and bytes */
    public static class Contents extends ContentProvider {
        static final Map<String, String[]> ITEMS = new HashMap<>();

        static Uri put(String uri, String type, byte[] data) {
            ITEMS.put(uri, new String[]{type, new String(data, StandardCharsets.ISO_8859_1)});
            // read as a stream straight away (closing a provider's file descriptor needs java.io opened to Robolectric)
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(data));
            return Uri.parse(uri);
        }

        static void serve(String authority) {
            Robolectric.buildContentProvider(Contents.class).create(authority);
        }

        static String[] item(Uri uri) { return ITEMS.getOrDefault(uri.toString(), new String[]{null, ""}); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return item(uri)[0]; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"display_name", "lookup"});
            c.addRow(item(uri)[1].split("\0"));
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File f = File.createTempFile("item", null);
                FileUtils.writeStringToFile(f, item(uri)[1], StandardCharsets.ISO_8859_1);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static String loaded(Fragment f) {
        return shadowOf(((WebViewContainer) f).getWebView()).getLastLoadedUrl();
    }

    static Fragment awaitPage(MainActivity5 activity, String title, String path) {
        Fragment f = open(activity, title);
        await(() -> loaded(f) != null && loaded(f).contains(path));
        return f;
    }

    static WebViewJavascriptInterface bridge(Fragment f) {
        return (WebViewJavascriptInterface) shadowOf(((WebViewContainer) f).getWebView()).getJavascriptInterface("App");
    }

    /** taps the toolbar's help item and returns the screen it starts */
    static Intent help(MainActivity5 activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        await(() -> menu.size() > 0 && menu.getItem(0).isVisible());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void applicationComponentShowsItsPageHelpAndInternalLinks() {
        // started as start() does, keeping the controller to pause and resume the screen as Android does
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = nextStartedActivity()) != null);
        ActivityController<MainActivity5> controller = Robolectric.buildActivity(MainActivity5.class, intent[0]).setup();
        MainActivity5 activity = controller.get();
        Fragment portal = awaitPage(activity, "Portal", "/pages/");
        String page = backend.url() + "/pages/application/Portal?appId=cymelia&deviceId=" + app.getTellavioDeviceId();
        assertEquals(page, loaded(portal));
        assertTrue(CookieManager.getInstance().getCookie(backend.url()).contains("jwt=" + app.getJwtToken().getToken()));

        Intent help = help(activity);
        assertEquals(backend.url() + "/pages/help/Portal", help.getStringExtra("link"));
        assertEquals("Hilfe", help.getStringExtra("title"));

        bridge(portal).openUrl(backend.url() + "/pages/weiter", false);
        await(() -> loaded(portal).endsWith("/pages/weiter"));

        controller.pause();
        assertTrue(loaded(portal).contains("'nativeAppEnterBackground'"));
        controller.resume();
        assertTrue(loaded(portal).contains("'nativeAppEnterForeground'"));
    }

    @Test
    public void navigationExtrasProfileAndChatChannelReachThePage() {
        MainActivity5 activity = start();
        Fragment portal = awaitPage(activity, "Portal", "/pages/");
        // a chat channel for a component that is no application: the chat screen is selected, the channel kept
        bridge(portal).navigate("Hilfe", "{\"channelId\":\"c7\"}", "ChatChannel");
        await(() -> "Hilfe".contentEquals(activity.getTitle()));
        bridge(portal).navigate("Portal", "{\"kurs\":\"k1\",\"profileId\":\"p9\"}", "Application");
        await(() -> "Portal".contentEquals(activity.getTitle()));
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> loaded(shown) != null && loaded(shown).contains("/pages/"));
        String url = loaded(shown);
        assertTrue(url, url.contains("&kurs=k1") && url.contains("&redirectToProfile=p9") && url.endsWith("&channelId=c7"));
        assertNull(Paper.book().read("lastEvent"));
        assertNull(Paper.book("pushNotificationInput").read("chatChannelId"));
    }

    @Test
    public void resourceUploadShowsItsPageAndHelp() {
        MainActivity5 activity = start();
        Fragment upload = awaitPage(activity, "Dokumente", "/pages/");
        assertEquals(backend.url() + "/pages/resourceupload/upload?appId=cymelia", loaded(upload));
        assertEquals(backend.url() + "/pages/help/upload", help(activity).getStringExtra("link"));
    }

    @Test
    public void resourceManagementOfTheOlderMainScreenShowsTheSignedPage() {
        Intent main = new Intent(start().getIntent()).setClass(app, MainActivity4.class);
        MainActivity4 older = Robolectric.buildActivity(MainActivity4.class, main).setup().get();
        for (IDrawerItem<?> item : older.getDrawer().getDrawerItems()) {
            if ("Dateien".equals(((Nameable<?>) item).getName().getText())) {
                older.getDrawer().setSelection(item, true);
            }
        }
        await(() -> older.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ResourceManagementFragment);
        Fragment files = older.getFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> loaded(files) != null && loaded(files).contains("/pages/"));
        assertTrue(loaded(files), loaded(files).startsWith(backend.url() + "/pages/resourcemanagement/dateien?appId=cymelia&deviceId="
                + app.getTellavioDeviceId() + "&signature="));
    }
}
