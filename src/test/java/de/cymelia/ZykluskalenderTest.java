/*
 * Tests, under Robolectric, the calendar component's JavaScript bridge end to end: it stores the
 * page's data, turns reminders sent from the page into records in the Paper book "Zykluskalender"
 * and into AlarmManager alarms, shows a notification when an alarm fires, and re-arms alarms after
 * a boot broadcast. Each test first calls start() and takes the bridge from the content frame. The
 * id that sendNotification returns is the record's key, the "id" extra of the alarm's intent and
 * the value to pass back for updates and deletion.
 */
package de.cymelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import de.lorvenix.R;
import de.lorvenix.gba.navigation.MainActivity5;
import io.paperdb.Paper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The calendar page's bridge, its reminders by alarm and notification, re-armed after a boot. */
public class ZykluskalenderTest extends AppTest {

    /** the object the program registers for the page as "App" (the calendar opened first by the start) */
    private static Zykluskalender page(MainActivity5 activity) {
        // After start() the content frame holds the calendar fragment, so the cast relies on the
        // calendar being the first component opened.
        WebView webView = ((Zykluskalender) activity.getFragmentManager().findFragmentById(R.id.content_frame)).getWebView();
        // The page is loaded with the default locale's language as a query parameter, e.g.
        // "index.html?language=de" under a German locale.
        assertEquals("file:///android_asset/index.html?language=" + Locale.getDefault().getLanguage(), shadowOf(webView).getLastLoadedUrl());
        // The object registered as "App" is cast to the fragment's own class, so the bridge
        // methods are called on the fragment itself.
        return (Zykluskalender) shadowOf(webView).getJavascriptInterface("App");
    }

    /**
     * Builds the reminder as the page sends it. A negative duration gives a date in the past, and
     * the title is inserted without escaping, so it must not contain quotes.
     */
    private static String reminder(Duration fromNow, String title) {
        return "{\"date\":\"" + Instant.now().plus(fromNow) + "\",\"title\":\"" + title + "\",\"component\":\"Zykluskalender\"}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private static Map<String, Object> stored(String id) {
        return Paper.book("Zykluskalender").read(id);
    }

    @Test
    public void pageKeepsItsDataAndSetsUpdatesAndDeletesReminders() throws Exception {
        Zykluskalender page = page(start());
        // Ties the test to the shipped page: the asset must really call the bridge method that is
        // exercised below.
        assertTrue(new String(app.getAssets().open("index.html").readAllBytes()).contains("App.sendNotification("));
        page.dataChanged("{\"eintraege\":[{\"text\":\"Pille\"}]}");
        assertEquals("{\"eintraege\":[{\"text\":\"Pille\"}]}", page.loadData());

        String future = page.sendNotification(reminder(Duration.ofDays(1), "Pille"));
        // Only the first of these two reminders lies in the future, so only it may get an alarm.
        String past = page.sendNotification(reminder(Duration.ofDays(-1), "Vorbei"));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).type);
        // The stored "fire" time and the alarm's trigger time must agree, and the alarm's intent
        // carries the record id so the receiver can find the reminder.
        assertEquals(stored(future).get("fire"), scheduled.get(0).triggerAtTime);
        assertEquals(future, shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("id"));
        // A past reminder is still stored with its title but has no fire time.
        assertFalse(stored(past).containsKey("fire"));
        assertEquals("Vorbei", stored(past).get("title"));

        String update = reminder(Duration.ofDays(2), "Neu");
        // The reminder JSON has a single closing brace, so replace() appends the "notification"
        // field. This makes the bridge update the existing record and return the same id.
        assertEquals(future, page.sendNotification(update.replace("}", ",\"notification\":\"" + future + "\"}")));
        assertEquals("Neu", stored(future).get("title"));
        assertEquals(stored(future).get("fire"), alarms().getScheduledAlarms().get(0).triggerAtTime);
        // The update replaces the earlier alarm rather than adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());

        page.deleteNotification(future);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(Paper.book("Zykluskalender").contains(future));
    }

    @Test
    public void alarmShowsTheReminderWhoseTapOpensTheCalendarAgain() throws Exception {
        Zykluskalender page = page(start());
        page.sendNotification(reminder(Duration.ofHours(1), "Pille nehmen"));
        page.sendNotification(reminder(Duration.ofHours(-1), "Vorbei"));
        // Only the future reminder was ever scheduled, so exactly one alarm fires.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        // Runs the work queued on the main looper, so the alarm's receiver actually posts its
        // notification.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification shown = notifications.get(0);
        assertEquals(CustomApplication.alarmChannelId, shown.getChannelId());
        assertEquals("Zykluskalender", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pille nehmen", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        while (nextStartedActivity() != null) ; // the first start's permission request
        // Starting an activity with the notification's saved intent stands for the user tapping
        // the notification.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity5 activity = start(tap);
        assertEquals("Zykluskalender", activity.getIntent().getStringExtra("selectedComponentId"));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Zykluskalender);
    }

    @Test
    public void bootRearmsTheStoredReminders() throws Exception {
        Zykluskalender page = page(start());
        String future = page.sendNotification(reminder(Duration.ofDays(3), "Arzttermin"));
        page.sendNotification(reminder(Duration.ofDays(-3), "Vorbei"));
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Index 0 is the only alarm, the future reminder's, so afterwards nothing remains
        // scheduled.
        alarmManager.cancel(alarms().getScheduledAlarms().get(0).operation); // a reboot forgets all alarms

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // After the boot broadcast only the future record is re-armed, at its stored fire time and
        // with its id.
        assertEquals(stored(future).get("fire"), scheduled.get(0).triggerAtTime);
        assertEquals(future, shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("id"));
    }
}
