/*
 * Tests how the main screen reacts to events posted on the app's event bus and to values left in
 * Paper storage. The cases are beacons, list details, a pending login confirmation, the review
 * counter, the progress dialog, push commands, the contact picker and reloading device info. Each
 * test starts the app through the SplashScreen as AppTest does, posts an event or prepares
 * storage, then waits for the visible result. That result is a title, toast, started intent,
 * dialog, stored value or backend record. drain() empties the started-activity queue so that later
 * checks see only new intents.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import de.lorvenix.R;
import de.lorvenix.gba.activities.ListDetailActivity;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.PickContactEvent;
import de.lorvenix.gba.navigation.MainActivity5;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.component.ListEntry;

import io.paperdb.Paper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandlersTest extends AppTest {

    /** drops the activities started so far (the main screen's permission request) */
    void drain() {
        while (nextStartedActivity() != null) ;
    }

    @Test
    public void beaconActivatesItsComponent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The first start runs with coarse location granted and answered under request code 10001.
        // After this, beacon-1 becomes findable through the app, which the await below waits for.
        ActivityController<MainActivity5> first = Robolectric.buildActivity(MainActivity5.class, splash()).setup();
        first.get().onRequestPermissionsResult(10001, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> app.findBeaconById("beacon-1") != null);
        // The first activity is torn down and its intents dropped, so only the beacon start's
        // intents remain.
        first.pause().stop().destroy(); // the start for the beacon clears the task
        drain();

        MainActivity5 activity = start(new Intent(app, SplashScreen.class).putExtra("beaconId", "beacon-1"));
        await(() -> "Aktion".contentEquals(activity.getTitle()));
        // The activated component appears as the sixth menu entry and the toast confirms it. The
        // backend records Aktion as the only activation for this device.
        assertEquals("Aktion", menu(activity).get(5));
        assertEquals("Freischaltung erfolgreich", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Aktion"), backend.device(app.getTellavioDeviceId()).activated);

        // An unknown beacon id posted directly on the bus yields the failure toast, the second
        // toast of the test.
        app.getEventBus().post(new Gson().fromJson("{id:'beacon-9'}", Beacon.class));
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Der QR-Code konnte nicht freigeschaltet werden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listEntryOpensInTheDetailScreen() {
        start();
        app.getEventBus().post(new OpenListDetailEvent("Liste", "p2"));
        Intent[] detail = new Intent[1];
        await(() -> (detail[0] = nextStartedActivity()) != null && detail[0].getComponent() != null);
        assertEquals(ListDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        assertEquals("Beratungsstelle Nord", ((ListEntry) detail[0].getSerializableExtra("listEntry")).getTitle());
    }

    @Test
    public void loginConfirmationLeftByAPushIsAllowed() throws Exception {
        List<String> confirmed = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port. Every request path is recorded and answered with 200 and no
        // body, so the test can see the confirmation URL was called.
        HttpServer portal = HttpServer.create(new InetSocketAddress(0), 0);
        portal.createContext("/", ex -> {
            confirmed.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        portal.start();
        try {
            Paper.book("pushNotificationInput").write("loginConfirmationMsg", "Anmeldung im Portal?");
            Paper.book("pushNotificationInput").write("loginConfirmationUrl", "http://localhost:" + portal.getAddress().getPort() + "/confirm/42");
            start();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Anmeldung im Portal?", ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString());
            DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
            await(() -> confirmed.contains("/confirm/42"));
            // After the positive button, the confirmation URL is removed from the
            // pushNotificationInput book.
            assertFalse(Paper.book("pushNotificationInput").contains("loginConfirmationUrl"));
        } finally {
            // Stopping in finally frees the port and server thread even when an assertion above
            // fails.
            portal.stop(0);
        }
    }

    @Test
    public void progressReviewPushCommandAndContactPicker() {
        Paper.book("review").write("startcount", 9);
        Paper.book("bonusbooklet").write("Heft", "Stempel");
        MainActivity5 activity = start();
        // the 10th start asks Play for a review; without the Play Store here the request fails and is logged
        assertEquals(10, (int) Paper.book("review").read("startcount"));
        await(() -> ShadowLog.getLogsForTag("Review").size() == 1);

        // The event toggles the progress dialog. The first post shows it, and the second dismisses
        // it and leaves the activity's reference null; both take effect before the post returns.
        app.getEventBus().post(new ShowIntermediateProgressEvent());
        assertTrue(activity.getIntermediateProgress().isShowing());
        app.getEventBus().post(new ShowIntermediateProgressEvent());
        assertNull(activity.getIntermediateProgress());

        // The command's argument names the key to clear in the bonusbooklet book. The removal is
        // awaited, not checked at once.
        app.getEventBus().post(new PushCommand("CLEAR-BONUSBOOKLET", "Heft"));
        await(() -> !Paper.book("bonusbooklet").contains("Heft"));

        app.getEventBus().post(new PickContactEvent());
        // Picking a contact first asks for READ_CONTACTS under request code 9666. Only after the
        // granted result does the activity start the picker on the contacts URI.
        assertEquals(9666, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(9666, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
    }

    @Test
    public void loaderAnswersDeviceInfoAndTheRestartLoads() {
        MainActivity5 activity = start();
        // Back leaves the app. After draining, the next start is the restart, and it loads the
        // Barcodes and S3ObjectListing components into the components book.
        activity.onBackPressed(); // leaving the app; its next start is a restart
        drain();
        start();
        await(() -> Paper.book("components").contains("Barcodes-barcodes") && Paper.book("components").contains("S3ObjectListing-s3Listing"));

        drain();
        Activity main = start(new Intent(app, SplashScreen.class).putExtra("componentId", "Hilfe"));
        // The pin is changed on the backend after the Hilfe component is shown. Posting
        // LoadComponentEvent for DeviceInfo reloads it, so both the help screen's pin field and
        // the app's device info show 4711.
        backend.device(app.getTellavioDeviceId()).pin = "4711";
        app.getEventBus().post(new LoadComponentEvent<>(DeviceInfo.class, null, true));
        await(() -> "4711".contentEquals(((TextView) main.findViewById(R.id.helpcomponent_pin)).getText()));
        assertEquals("4711", app.getDeviceInfo().getPin());
    }
}
