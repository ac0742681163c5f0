/*
 * Starts the older main screen with the extras SplashScreen would hand over and checks its drawer.
 * The tests cover which components appear, navigation and back, admin-only items, location
 * permission handling, badges and icons. start4() keeps the ActivityController in screen so a test
 * can later drive the lifecycle to destruction. item(), names() and badge() read the drawer's
 * PrimaryDrawerItems by label, and the tests wait with await() for menu, title and badge changes.
 */
package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.lorvenix.R;
import de.lorvenix.gba.component.HelpFragment;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.navigation.MainActivity4;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.component.ComponentReference;
import de.tellavio.ActivateAdminModeEvent;
import de.tellavio.webview.TellavioWebViewBridge;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The older main screen MainActivity4 (MaterialDrawer), started with the extras SplashScreen gives. */
public class OlderMainScreenTest extends AppTest {

    /**
     * Set by start4(); null until then.
     */
    ActivityController<MainActivity4> screen;

    /** SplashScreen's extras, handed to MainActivity4; components added to the spec and the device info first */
    MainActivity4 start4(String... components) {
        Intent main = splash();
        // Each JSON string is parsed twice, once for the spec and once for the device info, so the
        // two lists hold separate objects.
        for (String c : components) {
            ((ProjectSpecification) main.getSerializableExtra("projectSpec")).getComponents().add(new Gson().fromJson(c, ComponentReference.class));
            ((DeviceInfo) main.getSerializableExtra("deviceConfig")).getComponents().add(new Gson().fromJson(c, ComponentReference.class));
        }
        // setup() runs create, start, postCreate and resume and makes the activity visible.
        return (screen = Robolectric.buildActivity(MainActivity4.class, new Intent(app, MainActivity4.class).putExtras(main))).setup().get();
    }

    static PrimaryDrawerItem item(MainActivity4 a, String name) {
        for (IDrawerItem<?> i : a.drawer.getDrawerItems()) {
            // Compares against the label text; every drawer item must be a PrimaryDrawerItem, or
            // the cast throws.
            if (name.equals(((PrimaryDrawerItem) i).getName().getText())) {
                return (PrimaryDrawerItem) i;
            }
        }
        // Throws instead of returning null, so callers can chain calls on the result.
        throw new AssertionError(name + " not in the menu");
    }

    static List<String> names(MainActivity4 a) {
        List<String> names = new ArrayList<>();
        a.drawer.getDrawerItems().forEach(i -> names.add(((PrimaryDrawerItem) i).getName().getText().toString()));
        return names;
    }

    static String badge(MainActivity4 a, String name) {
        PrimaryDrawerItem i = item(a, name);
        // Returns null when the item has no badge, so a cleared badge reads as null.
        return i.getBadge() == null ? null : i.getBadge().getText().toString();
    }

    @Test
    public void menuNavigatesBackAndShowsAdminItemsInAdminMode() {
        // Probe is a DRAFT and is expected in the menu only once admin mode is on; Karte is
        // PUBLIC.
        MainActivity4 a = start4("{name:'Probe',ref:'probe',type:'TextImage',title:'Probe',state:'DRAFT'}",
                "{name:'Karte',ref:'karte',type:'BlueCode',title:'Karte',state:'PUBLIC'}");
        // no Portal: the older screen knows no Application components; BlueCode's module is not in this build
        assertEquals(Arrays.asList("Kalender", "Dokumente", "Dateien", "Hilfe", "Neuigkeiten"), names(a));
        // The first item, Kalender, opens on start.
        await(() -> "Kalender".contentEquals(a.getTitle()));

        a.drawer.setSelection(item(a, "Hilfe"), true);
        await(() -> "Hilfe".contentEquals(a.getTitle()));
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelpFragment);
        // The opened component's name is kept in Paper under lastComponent.
        assertEquals("Hilfe", Paper.book().read("lastComponent"));

        // Back returns to the previous component, Kalender.
        a.onBackPressed();
        await(() -> "Kalender".contentEquals(a.getTitle()));

        // Turning admin mode on by event adds Push Nachricht and the draft Probe to the menu.
        app.getEventBus().post(new ActivateAdminModeEvent(true));
        await(() -> names(a).contains("Push Nachricht"));
        assertTrue(names(a).contains("Probe"));

        screen.pause().stop().destroy(); // a destroyed screen handles no more events
        assertFalse(app.getEventBus().isRegistered(a));
    }

    public static class LocationRequests {
        /**
         * A thread-safe list, because delivery and the test's polling in await() can run on
         * different threads.
         */
        final List<RequestLocationEvent> got = new CopyOnWriteArrayList<>();
        /**
         * onEvent is the method through which this subscriber receives each RequestLocationEvent.
         */
        public void onEvent(RequestLocationEvent e) { got.add(e); }
    }

    @Test
    public void nothingPublicYetStartsAnEmptyScreenThatAsksForTheLocationOnAGrant() {
        String draft = "[{name:'Probe',type:'TextImage',state:'DRAFT'}]";
        MainActivity4 a = Robolectric.buildActivity(MainActivity4.class, new Intent(app, MainActivity4.class)
                .putExtra("projectSpec", new Gson().fromJson("{name:'cymelia',appColor:{r:1,g:2,b:3},components:" + draft + "}", ProjectSpecification.class))
                .putExtra("deviceConfig", new Gson().fromJson("{components:" + draft + "}", DeviceInfo.class))).setup().get();
        // The only component is a DRAFT, so the menu starts empty.
        assertTrue(names(a).isEmpty());

        // no page waits for its location: the grant asks the location service
        MainActivity4.activeLocationPermissionsCallback = null;
        // The subscriber is registered for this test only and unregistered at its end, so later
        // tests do not keep it.
        LocationRequests bus = new LocationRequests();
        app.getEventBus().register(bus);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is handed straight to the activity with the location request code, as the
        // system would do after its dialog.
        a.onRequestPermissionsResult(TellavioWebViewBridge.LOCATION_PERMISSION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> !bus.got.isEmpty());
        app.getEventBus().unregister(bus);
    }

    @Test
    public void menuIconsAndBadgesWithTheChatUnreadCount() {
        MainActivity4 a = start4("{name:'Chat',ref:'chat',type:'Chat',title:'Chat',state:'PUBLIC'}");
        // Dokumente shows 1 and Chat shows its unread count of 3; Hilfe gets no badge at all.
        await(() -> "1".equals(badge(a, "Dokumente")));
        await(() -> "3".equals(badge(a, "Chat")));
        assertNull(badge(a, "Hilfe"));

        await(() -> item(a, "Hilfe").getIcon().getIcon().getIntrinsicWidth() == 24); // the CDN's icon, not the built-in 48 px one
        // The downloaded icon is kept in the Paper book iconset-default under help.png.
        assertTrue(Paper.book("iconset-default").contains("help.png"));

        // Opening Dokumente clears its badge.
        a.drawer.setSelection(item(a, "Dokumente"), true);
        await(() -> badge(a, "Dokumente") == null);
    }
}
