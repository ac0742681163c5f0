/*
 * Tests the help screen opened from the menu: its version, PIN, mail, notification, app-info and
 * reset controls, and the admin login by QR code. scan taps the login button and answers the
 * scanner activity it started with a made-up result intent. This lets these tests and
 * HelpPreviewTest drive a login with any code string.
 */
package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.lorvenix.R;
import de.lorvenix.gba.Build;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.settings.SinglePageHelpFragment;
import de.lorvenix.gba.navigation.MainActivity5;
import io.paperdb.Paper;

/** The help screen of the menu and its admin login by QR code. */
public class HelpTest extends AppTest {

    /**
     * Reads the displayed text of the TextView with the given id inside view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** taps the login button; the scanner it starts answers with the code, as IntentIntegrator builds the result */
    static void scan(Activity activity, View help, String code) {
        help.findViewById(R.id.helpcomponet_admin_switch).performClick();
        // The login button starts the scanner for a result; receiveResult hands the made-up result
        // back to the activity under that same request, with no scanner app present.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void helpScreenShowsVersionAndPinAndOffersMailNotificationsSettingsAndReset() {
        MainActivity5 activity = start();
        View help = open(activity, "Hilfe").getView();
        // The version line joins a fixed version number with the build info.
        assertEquals("Version 2.7 " + Build.getBuildInfo(), text(help, R.id.helpcomponent_revision));
        String pin = backend.device(app.getTellavioDeviceId()).pin;
        // The PIN comes from the backend's record of this device and is shown only once loaded,
        // hence the wait.
        await(() -> pin.equals(text(help, R.id.helpcomponent_pin)));
        // The admin-mode marker stays hidden on a device that is not an admin device.
        assertEquals(View.GONE, help.findViewById(R.id.helpcomponent_admin_mode).getVisibility());
        while (nextStartedActivity() != null) ; // the start's permission request

        help.findViewById(R.id.helpcomponet_email_button).performClick();
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject joins the app name, the PIN and the device id, each followed by an asterisk.
        assertEquals("Problem mit der App * App: " + app.getAppName() + " * PIN: " + pin + " * " + app.getTellavioDeviceId() + " *",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // the mail goes to another app: it tells of the token, without the token itself
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("JWT token im Kontext vorhanden"));
        assertFalse(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(app.getJwtToken().getToken()));

        help.findViewById(R.id.settings_toggle_notifications).performClick();
        // Read with default true, so false proves that the first tap stored the switch as off.
        assertFalse(Paper.book().read(SinglePageHelpFragment.NOTIFICATIONS_ENABLED, true));
        for (int i = 0; i < 6; i++) { // a seventh tap too only switches
            help.findViewById(R.id.settings_toggle_notifications).performClick();
        }
        // Seven taps in all: as a plain toggle, the odd count leaves notifications off.
        assertFalse(Paper.book().read(SinglePageHelpFragment.NOTIFICATIONS_ENABLED, true));

        help.findViewById(R.id.settings_goto_appinfo).performClick();
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app by a package: URI.
        assertEquals("package:de.cymelia", settings.getDataString());

        help.findViewById(R.id.resetApp).performClick();
        // Reset restarts at SplashScreen and clears the device data from the default book and the
        // project specification from the global book.
        assertEquals(SplashScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(Paper.book().contains("deviceInfo"));
        assertFalse(Paper.book("global").contains("ProjectSpecification"));
    }

    @Test
    public void qrLoginOfTheAppsAdminMakesThisAnAdminDeviceWithDraftItems() {
        MainActivity5 activity = start();
        assertFalse(menu(activity).contains("Entwurf"));
        scan(activity, open(activity, "Hilfe").getView(), "unbekannt");
        // An unknown code ends in an error toast, awaited because it appears only after the scan
        // result is processed.
        await(() -> "Fehler beim Verarbeiten des Login-Codes!".equals(ShadowToast.getTextOfLatestToast()));

        scan(activity, open(activity, "Hilfe").getView(), "login-cymelia");
        await(() -> menu(activity).contains("Entwurf"));
        assertTrue(app.isAdminMode());
        // The backend's record of this device is marked as an admin device too.
        assertTrue(backend.device(app.getTellavioDeviceId()).adminDevice);
        await(() -> "Anmeldung erfolgreich".equals(ShadowToast.getTextOfLatestToast())); // shown from the GraphQL thread
        View help = open(activity, "Hilfe").getView();
        // A newly opened help screen shows the admin-mode marker.
        await(() -> help.findViewById(R.id.helpcomponent_admin_mode).getVisibility() == View.VISIBLE);
    }
}
