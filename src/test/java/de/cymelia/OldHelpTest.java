/*
 * Checks the help screen opened from the older MaterialDrawer menu. Its mail button must do
 * nothing before the device info has arrived, after which the screen shows the device's PIN as the
 * backend holds it. Signing in through its admin dialog then changes admin mode and the menu.
 * signIn() fills the latest alert dialog, so it works only after the admin switch has opened one.
 */
package de.cymelia;

import static de.cymelia.HelpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.lorvenix.R;
import de.lorvenix.gba.component.HelpFragment;
import de.lorvenix.gba.navigation.MainActivity4;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

/** The older help screen in the Help slot of the older main screen, its admin sign-in by REST. */
public class OldHelpTest extends AppTest {

    /**
     * Reads each drawer item's label; every item must implement Nameable, or the cast throws.
     */
    private static List<String> drawer(MainActivity4 activity) {
        List<String> names = new ArrayList<>();
        for (IDrawerItem<?> item : activity.drawer.getDrawerItems()) {
            names.add(((Nameable<?>) item).getName().getText().toString());
        }
        return names;
    }

    private static void signIn(View help, String user, String password) {
        // Tapping the admin switch opens the sign-in dialog, which getLatestAlertDialog then picks
        // up.
        help.findViewById(R.id.helpcomponet_admin_switch).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.admin_sign_in_dialog_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.admin_sign_in_dialog_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void adminSignInOfTheHelpSlotTurnsAdminModeOn() {
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class, splash().setClass(app, MainActivity4.class)).setup().get();
        Paper.book().delete("deviceInfo"); // the help screen loads it anew
        // A one-element array lets the await lambda hand the help view out.
        View[] help = new View[1];
        synchronized (backend) { // the device info is still on its way: a tap on the mail button does nothing yet
            for (int i = 0; i < activity.getNavigationItems().size(); i++) {
                if ("Hilfe".equals(activity.getNavigationItems().get(i).getName())) {
                    // The true argument fires the item's click listener, so the content really
                    // switches to the help fragment.
                    activity.drawer.setSelection(i, true);
                }
            }
            await(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelpFragment
                    && (help[0] = activity.getFragmentManager().findFragmentById(R.id.content_frame).getView()) != null);
            help[0].findViewById(R.id.helpcomponet_email_button).performClick();
        }
        // The earlier mail tap must not have started any ACTION_SENDTO activity.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_SENDTO, started.getAction());
        }
        String pin = backend.device(app.getTellavioDeviceId()).pin;
        // The PIN shown must match the one the backend keeps for this device id.
        await(() -> pin.equals(text(help[0], R.id.helpcomponent_pin)));
        assertFalse(drawer(activity).contains("Push Nachricht"));

        // A wrong password shows the failure toast and leaves admin mode off.
        signIn(help[0], "cymelia-admin", "falsch");
        await(() -> "Anmeldung fehlgeschlagen".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.isAdminMode());

        signIn(help[0], "cymelia-admin", "geheim");
        // The correct password adds the admin item and turns admin mode on.
        await(() -> drawer(activity).contains("Push Nachricht")); // the admin item of this older menu
        assertTrue(app.isAdminMode());
        assertEquals("Anmeldung erfolgreich", ShadowToast.getTextOfLatestToast());
    }
}
