package com.selsadex.driverapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android around the app under Robolectric, which binds no service by itself: creates
 * LocationUpdatesService, lets its binder answer MainActivity's bind intent, launches the
 * activity, and moves it to the background and back. The Dart side is played through the
 * Flutter stand-in's messenger, the device's GPS through the LocationManager's shadow.
 */
class AppHost {
    static final String MESSAGES = "com.test.messages";
    static final String LOCATIONS = "com.test.backgroundLocation";

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final ServiceController<LocationUpdatesService> service;
    ActivityController<MainActivity> activity;
    BinaryMessenger dart;
    private boolean resumed = false;

    /**
     * Robolectric connects a bindService call only to a binder registered for that intent. This
     * hands it the created service's binder, so the service must exist before the activity
     * launches.
     */
    AppHost(String... grantedPermissions) {
        shadowOf(app).grantPermissions(grantedPermissions);
        Intent bind = new Intent(app, LocationUpdatesService.class);
        service = Robolectric.buildService(LocationUpdatesService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, LocationUpdatesService.class), service.get().onBind(bind));
        launch();
        show();
    }

    /** Creates the activity anew, so that Dart can call it before its onStart binds the service. */
    void launch() {
        // The previous activity is paused first, so its broadcast receiver is gone before a new
        // one registers.
        pause();
        activity = Robolectric.buildActivity(MainActivity.class).create();
        dart = activity.get().getFlutterEngine().h().j();
    }

    /** Starts and resumes the activity created last; its bind connects. */
    void show() {
        activity.start().postCreate(null).resume().visible();
        resumed = true;
        // The bind's connection callback is posted to the main looper, and idling delivers it.
        shadowOf(getMainLooper()).idle();
    }

    /** Calls a method on the messages channel as Dart does; gives the reply, or "error CODE: MESSAGE". */
    String call(String method) {
        String[] reply = new String[1];
        dart.invokeMethod(MESSAGES, method, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = String.valueOf(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + ": " + errorMessage;
            }
        });
        return reply[0];
    }

    /** A GPS fix as a device reports it; the clock then moves on by the service's interval. */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Stamped with the current clocks, so the datetime Dart receives falls within the last
        // minute.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the fix's delivery and any main-looper work due within the next 10 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The user leaves the app: the activity stops and its unbind reaches the service. */
    void toBackground() {
        activity.pause().stop();
        resumed = false;
        // Robolectric does not pass the activity's unbind on to the service; this calls its
        // onUnbind.
        service.unbind();
    }

    /** The user comes back: the activity binds again. */
    void toForeground() {
        activity.start().resume();
        resumed = true;
        // Calls onRebind, then idles so that the new connection is delivered.
        service.rebind();
        shadowOf(getMainLooper()).idle();
    }

    /** Pauses a resumed activity, so that its receiver on the process-wide LocalBroadcastManager does not outlive a test. */
    void pause() {
        if (resumed) {
            activity.pause();
            resumed = false;
        }
    }

    Notification foregroundNotification() {
        // Null when the service was never put in the foreground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }
}
