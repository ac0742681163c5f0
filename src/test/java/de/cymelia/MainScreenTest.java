/*
 * Drives MainActivity5 as the user and the app's events would, and checks the drawer menu, its
 * colours, icons and badges, back navigation, admin mode and token handling. Most tests use
 * start() with the app's configuration from the backend. startWith instead builds the screen from
 * a project specification and device info given as JSON. Rows are found by title: a title's index
 * in menu() is also its child index in navMenuContainer, and the small helpers read a row's
 * background, badge and icon from there.
 */
package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.lorvenix.R;
import de.lorvenix.gba.component.application.ApplicationFrameFragment;
import de.lorvenix.gba.component.settings.SinglePageHelpFragment;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity5;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.DeviceJWTToken;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.tellavio.ActivateAdminModeEvent;
import de.tellavio.UpdateBadgeCountRequest;

import io.paperdb.Paper;

import java.time.Duration;
import java.util.Arrays;

/** The main screen MainActivity5: menu, navigation, icons, badges, token on resume. */
public class MainScreenTest extends AppTest {

    static View row(MainActivity5 a, String title) {
        return a.navMenuContainer.getChildAt(menu(a).indexOf(title));
    }

    static int background(View v) {
        // Works only while the background is a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static TextView badge(MainActivity5 a, String title) {
        return row(a, title).findViewById(R.id.menu_badge);
    }

    /** true when the row shows the icon served by the CDN (24 px; the built-in info icon has 48) */
    static boolean served(MainActivity5 a, String title) {
        return ((ImageView) row(a, title).findViewById(R.id.menu_icon)).getDrawable().getIntrinsicWidth() == 24;
    }

    /** the main screen started with the extras SplashScreen gives, here made from these components and colours */
    MainActivity5 startWith(String components, String appColor) {
        // Gson reads the lenient JSON, with unquoted keys and single quotes, into the same types;
        // both extras carry the same components.
        Intent intent = new Intent(app, MainActivity5.class)
                .putExtra("projectSpec", new Gson().fromJson("{name:'cymelia',appColor:" + appColor + ",components:" + components + "}", ProjectSpecification.class))
                .putExtra("deviceConfig", new Gson().fromJson("{components:" + components + "}", DeviceInfo.class));
        // setup runs create, start and resume, so the menu has been built when this returns.
        return Robolectric.buildActivity(MainActivity5.class, intent).setup().get();
    }

    @Test
    public void menuShowsPublicComponentsInTheSpecsColours() {
        MainActivity5 a = start();
        // DRAFT "Entwurf" needs an admin device, "Aktion" an activation
        assertEquals(Arrays.asList("Kalender", "Portal", "Dokumente", "Hilfe", "Neuigkeiten"), menu(a));
        assertEquals(Color.parseColor("#00796B"), background(a.findViewById(R.id.toolbar)));
        // The selected row, Kalender at first, has the tinted background; the others are white
        // with dark text.
        assertEquals(Color.WHITE, background(row(a, "Portal")));
        assertEquals(Color.parseColor("#212121"), ((TextView) row(a, "Portal").findViewById(R.id.menu_title)).getCurrentTextColor());
        assertEquals(Color.parseColor("#B2DFDB"), background(row(a, "Kalender")));
        View header = a.navigationView.getHeaderView(0);
        assertEquals(Color.parseColor("#004D40"), background(header));
        assertEquals(Color.WHITE, ((TextView) header.findViewById(R.id.appname)).getCurrentTextColor());
        assertEquals(app.getString(R.string.app_name), ((TextView) header.findViewById(R.id.appname)).getText().toString());
        // The header icon loads asynchronously, so it is awaited.
        await(() -> ((ImageView) header.findViewById(R.id.navigationHeaderIcon)).getDrawable() != null);

        MainActivity5 plain = startWith("[{name:'Hilfe',type:'Help',state:'PUBLIC'},{name:'X',type:'TextImage',state:'PUBLIC'}]", "{r:1,g:2,b:3}");
        // With only r, g and b in appColor, the toolbar, the row and the header all take that
        // single colour.
        assertEquals(Color.rgb(1, 2, 3), background(plain.findViewById(R.id.toolbar)));
        assertEquals(Color.rgb(1, 2, 3), background(row(plain, "X")));
        assertEquals(Color.rgb(1, 2, 3), background(plain.navigationView.getHeaderView(0)));

        // header colours the screen cannot read are left out, as those of the menu are
        MainActivity5 unreadable = startWith("[{name:'X',type:'TextImage',state:'PUBLIC'}]",
                "{r:1,g:2,b:3,aos_headerBgColor:'blau',aos_headerTextColor:'weiss',aos_menuHeaderTextColor:'#12'}");
        // Unreadable colour strings do not stop the screen: the menu is still built.
        assertEquals(Arrays.asList("X"), menu(unreadable));
    }

    @Test
    public void noComponentToShowLeavesTheMenuAndTheScreenEmpty() {
        // a draft on a device that is no admin device, and a component whose module is not in this build
        MainActivity5 a = startWith("[{name:'Entwurf',type:'TextImage',state:'DRAFT'},{name:'Karte',type:'BlueCode',state:'PUBLIC'}]", "{r:1,g:2,b:3}");
        // Neither component can be shown, so no row is added and no fragment fills content_frame.
        assertTrue(menu(a).isEmpty());
        assertNull(a.getFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void tapOpensTheComponentAndHidesItsBadge() {
        MainActivity5 a = start();
        // Badge counts arrive from the backend after start, hence the wait.
        await(() -> badge(a, "Portal").getVisibility() == View.VISIBLE);
        assertEquals("2", badge(a, "Portal").getText().toString());
        assertEquals("1", badge(a, "Dokumente").getText().toString());

        assertTrue(open(a, "Portal") instanceof ApplicationFrameFragment);
        // The highlight moves to Portal (tinted background, dark teal title), and Kalender turns
        // white again.
        assertEquals(Color.parseColor("#B2DFDB"), background(row(a, "Portal")));
        assertEquals(Color.parseColor("#004D40"), ((TextView) row(a, "Portal").findViewById(R.id.menu_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, background(row(a, "Kalender")));
        assertEquals(View.GONE, badge(a, "Portal").getVisibility());
        // lastPos 1 is Portal's index in the menu: Kalender is 0, Portal is 1.
        assertEquals(1, (int) Paper.book().read("lastPos"));
        assertEquals("Portal", Paper.book().read("lastComponent"));
    }

    @Test
    public void backClosesTheDrawerThenGoesBackInThePageThenToTheComponentBefore() {
        MainActivity5 a = start();
        ApplicationFrameFragment portal = (ApplicationFrameFragment) open(a, "Portal");
        // Waits until Portal is the active fragment and its WebView has loaded a page, so that the
        // back presses reach it.
        await(() -> a.getActiveFragment() == portal && shadowOf(portal.getWebView()).getLastLoadedUrl() != null);
        // The drawer is opened without animation; the first back press only closes it.
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        for (int i = 0; i < 50; i++) { // the frames Robolectric does not draw: the drawer's slide ends
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.drawerLayout.computeScroll();
        }
        assertFalse(a.drawerLayout.isOpen());

        shadowOf(portal.getWebView()).pushEntryToHistory("a");
        shadowOf(portal.getWebView()).pushEntryToHistory("b");
        a.onBackPressed();
        // With history in the page, back goes back once in the WebView instead of leaving the
        // component.
        assertEquals(1, shadowOf(portal.getWebView()).getGoBackInvocations());

        // The next press returns to Kalender, the component shown before, and the activity stays
        // open.
        a.onBackPressed();
        await(() -> "Kalender".contentEquals(a.getTitle()));
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Zykluskalender);
        assertFalse(a.isFinishing());
    }

    @Test
    public void selectComponentEventOpensItAndKeepsItsArgs() {
        MainActivity5 a = start();
        SelectComponentEvent event = new SelectComponentEvent("Hilfe");
        // The args travel with the event and are stored as lastNavArgs.
        event.args = "aus-push";
        app.getEventBus().post(event);
        await(() -> "Hilfe".contentEquals(a.getTitle()));
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SinglePageHelpFragment);
        assertEquals("aus-push", Paper.book().read("lastNavArgs"));
    }

    @Test
    public void adminModeAddsTheDraftComponents() {
        MainActivity5 a = start();
        // Turning admin mode on by event appends the draft component Entwurf to the end of the
        // menu.
        app.getEventBus().post(new ActivateAdminModeEvent(true));
        await(() -> menu(a).contains("Entwurf"));
        assertEquals(Arrays.asList("Kalender", "Portal", "Dokumente", "Hilfe", "Neuigkeiten", "Entwurf"), menu(a));
    }

    @Test
    public void menuIconsComeFromTheCdnAndAreKept() {
        MainActivity5 a = start();
        await(() -> served(a, "Hilfe") && served(a, "Kalender"));
        for (String icon : Arrays.asList("calendar.png", "web.png", "upload.png", "help.png")) {
            // Each downloaded icon is kept in the iconset-default book under its file name.
            assertTrue(icon, Paper.book("iconset-default").contains(icon));
        }
        // Neuigkeiten keeps the built-in icon.
        assertFalse(served(a, "Neuigkeiten"));
    }

    @Test
    public void aMissingIconIsSkippedAndTheOthersShownInTheirRows() {
        // One row without an icon, one whose icon the CDN lacks, and Hilfe with an available icon.
        MainActivity5 a = startWith("[{name:'Ohne',type:'TextImage',state:'PUBLIC'},{name:'Fehlt',type:'TextImage',state:'PUBLIC',icon:'fehlt.png'},"
                + "{name:'Hilfe',type:'Help',state:'PUBLIC',icon:'help.png'}]", "{r:1,g:2,b:3}");
        await(() -> Paper.book("iconset-default").contains("help.png"));
        await(() -> served(a, "Hilfe"));
        // The failed download stores nothing, and neither of the other rows shows a served icon.
        assertFalse(Paper.book("iconset-default").contains("fehlt.png"));
        assertFalse(served(a, "Ohne"));
        assertFalse(served(a, "Fehlt"));
    }

    @Test
    public void rejectedTokenForBadgesIsReplacedByANewOne() {
        MainActivity5 a = start();
        await(() -> badge(a, "Portal").getVisibility() == View.VISIBLE);
        // Swaps in a token the backend rejects before asking for badge counts again.
        app.setJWTToken(new Gson().fromJson("{token:'abgelaufen'}", DeviceJWTToken.class));
        a.setLastBadgeCountUpdate(0);
        app.getEventBus().post(new UpdateBadgeCountRequest());
        // The rejection leads to a new token, which the backend knows.
        await(() -> !"abgelaufen".equals(app.getJwtToken().getToken()));
        assertTrue(backend.tokens().containsKey(app.getJwtToken().getToken()));
    }

    @Test
    public void resumeKeepsANewTokenInCookiesAndARestartAfterBackExitRefreshes() {
        MainActivity5 a = start();
        await(() -> badge(a, "Portal").getVisibility() == View.VISIBLE);
        String token = app.getJwtToken().getToken();
        assertTrue(backend.tokens().containsKey(token));
        // The token is also set as the jwt cookie for the CDN.
        assertTrue(CookieManager.getInstance().getCookie("http://localhost:8089/cdn").contains("jwt=" + token));

        a.onBackPressed();
        // Back on the first component finishes the screen and marks the app for a restart.
        assertTrue(a.isFinishing());
        assertTrue(app.isRestart());
        while (nextStartedActivity() != null) { // the first start's notification permission request
        }
        start();
        // The new start uses up the restart flag, marks Portal as dirty and stores components,
        // among them Barcodes-barcodes.
        assertFalse(app.isRestart());
        assertEquals(Boolean.TRUE, Paper.book("dirtyFlags").read("Portal"));
        await(() -> Paper.book("components").contains("Barcodes-barcodes"));
    }
}
