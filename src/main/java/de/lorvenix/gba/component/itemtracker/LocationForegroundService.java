/*
 * Runs a started foreground service that tracks the device's position. The first start shows an
 * ongoing notification titled with the "label" extra and requests fused location updates every 20
 * seconds. Each fix rewrites the notification text and is posted as a LocationUpdateEvent on the
 * application's event bus. The notification builder and the flag guarding one-time setup are
 * shared between onStartCommand and the location callback. Binding is not offered.
 */
package de.lorvenix.gba.component.itemtracker;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.navigation.MainActivity5;

import java.util.Date;

/**
 * Foreground-Service zum Tracking des Anwenders
 */
public class LocationForegroundService extends Service {

    /**
     * The same ID is used for startForeground and for every later notify call, so each update
     * replaces the one visible notification.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Later start requests reach onStartCommand again, and this flag keeps them from adding a
     * second notification or a second location request.
     */
    private boolean initialized = false;
    /**
     * The builder is created in showNotification and reused by the callback to rewrite the text.
     * onStartCommand calls showNotification before startTracking, so the builder exists before any
     * fix arrives.
     */
    private NotificationCompat.Builder mBuilder;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /** Text, den der Anwender im Service-Notification sieht */
    private String label;
    private GbaApplication application;


    public LocationForegroundService(
    ) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart by the system brings no intent
        if (intent != null && "stop".equals(intent.getAction())) {
            // stopSelf only asks the system to end the service, and the rest of this method still
            // runs for the same call.
            stopSelf();
        }
        if (intent != null) {
            // When the intent is null, label keeps its previous value. In a newly created instance
            // that value is null, so the notification title is empty.
            this.label = intent.getStringExtra("label");
        }
        // This cast requires the app's Application class to be GbaApplication, which supplies both
        // the app icon and the event bus used below.
        this.application = (GbaApplication) getApplicationContext();

        if (!initialized) {
            showNotification();
            startTracking();

            initialized = true;
        }
        // START_STICKY asks the system to recreate the service after it has been killed, and the
        // system then calls this method with a null intent.
        return START_STICKY;
    }

    private void showNotification() {
        Bitmap largeIcon = application.getAppIcon();
        String channelId = getPackageName() + ".channel.location";
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not change it, so repeating this step costs
        // nothing.
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, "Standort", NotificationManager.IMPORTANCE_DEFAULT);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        mBuilder =
                new NotificationCompat.Builder(this, channelId);

        Intent notificationIntent = new Intent(this, MainActivity5.class);
        // Tapping the notification opens MainActivity5.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The large icon is scaled to 128 × 128 pixels without filtering. setOngoing keeps the
        // user from swiping the notification away.
        mBuilder.setContentTitle(label)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSmallIcon(R.drawable.my_location_black_24)
                .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX).build();
        // This promotes the service to the foreground with the notification built from the current
        // title.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * No permission check happens here, so location permission must already be granted before the
     * service starts, or the location calls fail at runtime.
     */
    @SuppressLint("MissingPermission")
    private void startTracking() {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // The last known location may be null, and it is posted unchanged as the first event.
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(location -> application.getEventBus().post(new LocationUpdateEvent(location)));

        // Both intervals are 20000 ms, which is 20 seconds, so updates are requested no more often
        // than every 20 seconds.
        LocationRequest request =
                LocationRequest.create()
                        .setInterval(20000)
                        .setFastestInterval(20000);
        // Using the main looper means the callback, and the events it posts, run on the main
        // thread.
        fusedLocationProviderClient.requestLocationUpdates(request, myLocationCallback, Looper.getMainLooper());
    }

    private final LocationCallback myLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            // One result can batch several fixes, and only the most recent one is used.
            Location lastLocation = locationResult.getLastLocation();
            if (lastLocation != null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The time shown is when the callback ran, not when the fix was taken. A fix at
                // 52.5, 13.4 produces "letzte Position um <local time>" followed by a line break
                // and "52.5,13.4".
                String text = "letzte Position um " + new Date().toLocaleString() + "\n"
                        + lastLocation.getLatitude() + "," + lastLocation.getLongitude();

                mBuilder.setContentText(text);
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                // Listeners get the same location object that was written into the notification
                // text.
                application.getEventBus().post(new LocationUpdateEvent(locationResult.getLastLocation()));
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removing the callback stops further updates and events once the service is destroyed.
        fusedLocationProviderClient.removeLocationUpdates(myLocationCallback);
    }
}
