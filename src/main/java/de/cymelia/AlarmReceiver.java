/*
 * Turns a fired alarm into a notification. The broadcast carries only an id; the notification text
 * and target component id come from the Paper book entry stored under that id. The entry is then
 * deleted, so each alarm fires once and is not restored at boot. Tapping the notification opens
 * SplashScreen with the component id. The id's integer value is also the notification id, so a
 * later alarm with the same id replaces the shown notification.
 */
package de.cymelia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.lorvenix.gba.component.SplashScreen;

import io.paperdb.Paper;

import java.util.HashMap;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent i) {
		String id = i.getStringExtra("id");
		// The entry is the map that the Zykluskalender fragment stored for this id, read here for
		// its "title" and "component" values.
		HashMap<String, Object> data = Paper.book("Zykluskalender").read(id);
		String message = (String) data.get("title");
		String componentId = (String) data.get("component");
		int icon = c.getResources().getIdentifier("appicon", "drawable", c.getPackageName());
		Bitmap iconBitmap = BitmapFactory.decodeResource(c.getResources(), icon);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(c, CustomApplication.alarmChannelId)
			.setSmallIcon(R.drawable.ic_info_outline_white_48dp)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setLargeIcon(iconBitmap)
			.setContentTitle(c.getResources().getString(R.string.zykluskalender))
			.setContentText(message)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true);
		
		
		Intent intent = new Intent(c, SplashScreen.class);
		intent.putExtra("componentId", componentId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi;
		// VERSION_CODES.R is API 30, so immutability is requested from API 31 on. Request code 0
		// plus FLAG_UPDATE_CURRENT means all these notifications share one PendingIntent, whose
		// componentId extra is replaced by the most recent alarm's.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
			pi = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		else
			pi = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		b.setContentIntent(pi);
		
		// Removing the entry before posting means RestartReceiver finds nothing to reschedule for
		// this id after a reboot.
		Paper.book("Zykluskalender").delete(id);
		
		NotificationManagerCompat manager = NotificationManagerCompat.from(c);
		manager.notify(Integer.valueOf(id), b.build());
	}
}
