/*
 * Registers the alarm notification channel when the process starts and builds the broadcast
 * PendingIntents for AlarmReceiver. The same builder serves the Zykluskalender fragment, which
 * schedules and cancels alarms with it, and RestartReceiver, which restores them at boot.
 */
package de.cymelia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;

import de.lorvenix.gba.GbaApplication;

public class CustomApplication extends GbaApplication {
	/**
	 * AlarmReceiver posts to this id, and the channel created in onCreate must carry the same id
	 * for those notifications to be shown.
	 */
	public static final String alarmChannelId = BuildConfig.APPLICATION_ID + ".channel.alarm";
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		AudioAttributes attributes = new AudioAttributes.Builder()
										.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
										.setUsage(AudioAttributes.USAGE_NOTIFICATION)
										.build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists only updates its name and description, so
		// repeating this on every start is harmless.
		NotificationChannel channel = new NotificationChannel(alarmChannelId, "Zykluskalender", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setLightColor(Color.RED);
		channel.enableLights(true);
		channel.enableVibration(true);
		if (notificationManager != null)
			notificationManager.createNotificationChannel(channel);
	}
	
	
	/**
	 * The request code is the numeric id, so each alarm id gets its own PendingIntent. Rebuilding
	 * it from the same id yields an equal PendingIntent, which is what lets alarms be replaced or
	 * cancelled by id alone. The id must parse as an int.
	 */
	PendingIntent createPendingIntent(String id) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("id", id);
		return PendingIntent.getBroadcast(this, Integer.valueOf(id), intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
