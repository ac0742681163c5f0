/*
 * Re-registers stored alarms after a reboot, since AlarmManager drops its alarms when the device
 * restarts. It walks every key of the Zykluskalender book, skips the two bookkeeping keys and
 * reschedules each entry that has a "fire" time.
 */
package de.cymelia;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.esotericsoftware.minlog.Log;

import io.paperdb.Paper;

import java.util.HashMap;

public class RestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			for (String id : Paper.book("Zykluskalender").getAllKeys()) {
				// "nextId" holds the id counter and "json" the page state; neither is an alarm
				// entry.
				if ("nextId".equals(id) || "json".equals(id))
					continue;
				HashMap<String, Object> data = Paper.book("Zykluskalender").read(id);
				if (data.containsKey("fire")) {
					// Only entries scheduled for a future time carry "fire". A time that has
					// already passed at boot is still handed to setExact, which then fires it
					// right away.
					long fire = (long)data.get("fire");
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.setExact(AlarmManager.RTC, fire, ((CustomApplication) context.getApplicationContext()).createPendingIntent(id));
					Log.debug("resored alarm with Id: " + id);
				}
			}
		}
	}

}
