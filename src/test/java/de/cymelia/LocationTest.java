/*
 * Checks the two ways a location reaches the app: a page's request through the JavaScript
 * interface, and the tracking foreground service. Each test takes the LocationCallback the code
 * registered and calls onLocationResult on it. It then checks where the location ended up: a
 * javascript: URL loaded into the page's WebView, the service's notification, or the event bus.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.itemtracker.LocationForegroundService;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.WebViewJavascriptInterface;

import java.util.List;

/**
 * Play services answer SERVICE_INVALID under Robolectric: getLastLocation fails and requested updates never come, so
 * the tests hand a location to the callback the code registered with Play services, as Play services would.
 */
public class LocationTest extends AppTest {

    /**
     * Builds a location for the fused provider with only latitude and longitude set.
     */
    static Location at(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void pageGetsTheLocationItRequested() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity5 activity = start();
        WebViewContainer portal = (WebViewContainer) open(activity, "Portal");
        ((WebViewJavascriptInterface) shadowOf(portal.getWebView()).getJavascriptInterface("App")).requestLocation();
        // The activity's callback gets the location as a delivered result.
        activity.getMyLocationCallback().onLocationResult(LocationResult.create(List.of(at(52.5, 13.4))));
        await(() -> String.valueOf(shadowOf(portal.getWebView()).getLastLoadedUrl()).contains("locationDetermined"));
        // The location reaches the page as a locationDetermined event whose detail holds geoLng
        // and geoLat.
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('locationDetermined',{detail: {\"geoLng\":13.4,\"geoLat\":52.5}}))",
                shadowOf(portal.getWebView()).getLastLoadedUrl());
    }

    /**
     * Event bus subscriber whose public onEvent keeps every posted location; the copy-on-write
     * list tolerates posts from a thread other than the test's.
     */
    public static class Listener {
        final List<Location> locations = new java.util.concurrent.CopyOnWriteArrayList<>();
        public void onEvent(LocationUpdateEvent e) { locations.add(e.location); }
    }

    @Test
    public void foregroundServiceTracksAndStops() throws Exception {
        Listener bus = new Listener();
        app.getEventBus().register(bus);
        ServiceController<LocationForegroundService> service = Robolectric.buildService(LocationForegroundService.class,
                new Intent(app, LocationForegroundService.class).putExtra("label", "Standort wird geteilt")).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Standort wird geteilt", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
        // The callback is held in a private field, so reflection reaches it in order to deliver a
        // location.
        java.lang.reflect.Field f = LocationForegroundService.class.getDeclaredField("myLocationCallback");
        f.setAccessible(true);
        ((LocationCallback) f.get(service.get())).onLocationResult(LocationResult.create(List.of(at(48.1, 11.6))));
        // The service updates notification 101, whose text ends with the latest location as
        // lat,lng.
        n = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("\n48.1,11.6"));
        assertEquals(48.1, bus.locations.get(0).getLatitude(), 0);
        // An intent with action stop makes the service stop itself.
        service.withIntent(new Intent("stop")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // started again by the system after it was killed (sticky): no intent
        LocationForegroundService restarted = Robolectric.buildService(LocationForegroundService.class).create().get();
        // A null intent, as the system sends on a sticky restart, still returns START_STICKY and
        // brings back the foreground notification.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertNotNull(shadowOf(restarted).getLastForegroundNotification());
    }
}
