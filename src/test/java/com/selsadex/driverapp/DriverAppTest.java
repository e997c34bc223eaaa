/*
 * Tests the app's activity and location service under Robolectric as Dart and the device see them,
 * each test building its own AppHost with just the permissions it needs. Dart's calls go through
 * host.call, GPS fixes through host.fix, and whatever the locations channel sends is gathered in
 * events. newProcess clears the static event sink and last location in LocationUtils before each
 * test, so that nothing one test leaves there reaches the next. leave pauses the activity
 * afterwards.
 */
package com.selsadex.driverapp;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverAppTest {

    /**
     * Every object the locations channel's sink receives, in order of arrival; fixes come as JSON
     * strings, which is why the cast below works.
     */
    private final List<Object> events = new ArrayList<>();
    private AppHost host;

    @Before
    public void newProcess() {
        LocationUtils.eventSink = null;
        LocationUtils.lastLocation = null;
    }

    @After
    public void leave() {
        // Every test assigns host; pause does nothing if the activity is already paused or in the
        // background.
        host.pause();
    }

    /**
     * True while any listener sits on the LocationManager's shadow, which is where
     * FusedLocationProviderClient.requestLocationUpdates registers one.
     */
    private boolean requestingUpdates() {
        return !shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty();
    }

    @Test
    public void launchCreatesTheNotificationChannelAndBindsTheService() {
        host = new AppHost();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launching alone must create channel_patrol, named "Driver App", and bind exactly one
        // service connection.
        assertEquals("Driver App", notifications.getNotificationChannel("channel_patrol").getName());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void startServiceFollowsThePermissionsGranted() {
        host = new AppHost();
        // Without permissions startService replies with error 401 and registers no listener; fine
        // location alone gives the "-ask" reply, and adding background location gives the plain
        // reply.
        assertEquals("error 401: No permissions", host.call("startService"));
        assertFalse(requestingUpdates());
        assertFalse(LocationUtils.isRequestingUpdates(host.app));

        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals("start service-ask", host.call("startService"));
        assertTrue(requestingUpdates());
        assertTrue(LocationUtils.isRequestingUpdates(host.app));

        shadowOf(host.app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        assertEquals("start service", host.call("startService"));
    }

    @Test
    public void startAndStopCalledBeforeTheServiceConnectsTakeEffectWhenItDoes() {
        host = new AppHost(ACCESS_FINE_LOCATION);
        // The new activity is created but not started, so its bind has not connected when Dart
        // calls; the assertion after show checks that the request was kept until the service
        // connected.
        host.launch();
        assertEquals("start service-ask", host.call("startService"));
        host.show();
        assertTrue(requestingUpdates());

        host.launch();
        assertEquals("stop service", host.call("stopService"));
        host.show();
        assertFalse(requestingUpdates());
    }

    @Test
    public void eachFixReachesDartAsJsonWithAUtcTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // A half-hour offset and an Arabic locale, so that a datetime written in the default zone
        // or with the locale's own digits fails the pattern or the age check below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        Locale.setDefault(new Locale("ar"));
        try {
            host = new AppHost(ACCESS_FINE_LOCATION);
            host.dart.listen(AppHost.LOCATIONS, events::add);
            host.call("startService");
            host.fix(52.52, 13.405);
            // While resumed a fix comes twice: by the local broadcast and by the direct call.
            assertEquals(2, events.size());
            JSONObject fix = new JSONObject((String) events.get(0));
            assertEquals(52.52, fix.getDouble("latitude"), 0);
            assertEquals(13.405, fix.getDouble("longitude"), 0);
            // getDouble throws when a key is missing or not a number, so the loop fails on any
            // absent field.
            for (String key : new String[] {"speed", "altitude", "accuracy", "speedAccuracy",
                    "headingAccuracy", "heading", "bearing", "bearingAccuracy"}) {
                fix.getDouble(key);
            }
            // Ten characters of digits and dashes, a T, eight of digits and colons, then Z.
            assertTrue(fix.getString("datetime"), fix.getString("datetime").matches("[0-9-]{10}T[0-9:]{8}Z"));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Read as UTC, the fix must be under a minute old; one written in GMT+05:30 with a Z
            // suffix would come out 19,800,000 ms in the future, giving a negative age.
            long age = System.currentTimeMillis() - utc.parse(fix.getString("datetime")).getTime();
            assertTrue("datetime " + fix.getString("datetime"), age >= 0 && age < 60_000);
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noEventsWithoutAListenerOrAfterCancel() {
        host = new AppHost(ACCESS_FINE_LOCATION);
        host.call("startService");
        host.fix(52.52, 13.405);
        // The first fix arrives before any listener, and the second after cancel, so neither may
        // reach events.
        host.dart.listen(AppHost.LOCATIONS, events::add);
        host.dart.cancel(AppHost.LOCATIONS);
        host.fix(52.53, 13.406);
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopServiceEndsUpdatesAndClearsTheFlag() {
        host = new AppHost(ACCESS_FINE_LOCATION);
        host.dart.listen(AppHost.LOCATIONS, events::add);
        host.call("startService");
        assertEquals("stop service", host.call("stopService"));
        // A fix after stopService must reach no one.
        host.fix(52.52, 13.405);
        assertTrue(events.isEmpty());
        assertFalse(requestingUpdates());
        assertFalse(LocationUtils.isRequestingUpdates(host.app));
    }

    @Test
    public void serviceMessageCountsUp() {
        host = new AppHost();
        // messageCount is static and may carry over from earlier tests, so the expected replies
        // count from its current value: 3 gives ":4", then ":5".
        int count = MainActivity.messageCount;
        assertEquals("Service Message Received  :" + (count + 1), host.call("serviceMessage"));
        assertEquals("Service Message Received  :" + (count + 2), host.call("serviceMessage"));
    }

    @Test
    public void inTheBackgroundTheServiceRunsInTheForegroundAndFixesStillReachDart() {
        host = new AppHost(ACCESS_FINE_LOCATION);
        host.dart.listen(AppHost.LOCATIONS, events::add);
        host.call("startService");
        // Unbinding while updates run must promote the service; the ticker is "Unknown location"
        // because no fix has come yet.
        host.toBackground();

        Notification notification = host.foregroundNotification();
        assertEquals(12345678, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertEquals("channel_patrol", notification.getChannelId());
        assertEquals("Driver App is running in background",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Unknown location", notification.tickerText.toString());
        assertEquals("Open App", notification.actions[0].title.toString());
        // The notification's action must open MainActivity.
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        host.fix(52.52, 13.405);
        // In the background each fix arrives once, against twice while resumed.
        assertEquals(1, events.size());

        host.toForeground();
        // Rebinding must take the service out of the foreground.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void unbindPromotesNothingAfterAConfigurationChangeOrWithoutUpdates() {
        host = new AppHost(ACCESS_FINE_LOCATION);
        // Unbinding without requested updates posts no notification; neither does unbinding right
        // after a configuration change.
        host.toBackground();
        assertNull(host.foregroundNotification());

        host.toForeground();
        host.call("startService");
        host.service.get().onConfigurationChanged(host.app.getResources().getConfiguration());
        host.toBackground();
        assertNull(host.foregroundNotification());
    }

    @Test
    public void theNotificationsIntentStopsUpdatesAndTheService() {
        host = new AppHost(ACCESS_FINE_LOCATION);
        host.call("startService");
        LocationUpdatesService service = host.service.get();
        Intent intent = new Intent(host.app, LocationUpdatesService.class);
        // A plain start command keeps the service running; with the started_from_notification
        // extra it stops itself and drops its updates.
        service.onStartCommand(intent, 0, 1);
        assertFalse(shadowOf(service).isStoppedBySelf());

        intent.putExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification", true);
        service.onStartCommand(intent, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(requestingUpdates());
        assertFalse(LocationUtils.isRequestingUpdates(host.app));
    }

    @Test
    public void theNotificationShowsTheLastKnownPlaceBeforeAnyFix() {
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(48.85);
        known.setLongitude(2.35);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Set before the host is built, so the known place is there whenever the service asks for
        // it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        host = new AppHost(ACCESS_FINE_LOCATION);
        host.call("startService");
        host.toBackground();
        // The ticker writes the place as "(latitude, longitude)": 48.85 and 2.35 give "(48.85,
        // 2.35)".
        assertEquals("(48.85, 2.35)", host.foregroundNotification().tickerText.toString());
    }
}
