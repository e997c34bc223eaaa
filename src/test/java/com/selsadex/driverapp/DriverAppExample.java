package com.selsadex.driverapp;

import android.Manifest;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric with location permission granted, plays the Dart
 * UI and the device's GPS, and prints what Dart receives and the background notification. Fixes
 * come from -Dfixes="lat,lng;lat,lng", else two built-in ones. Run: mvn -q test -Dtest=DriverAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class DriverAppExample {

    @Test
    public void run() {
        AppHost host = new AppHost(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Listens before startService, so the first fix already has a sink.
        host.dart.listen(AppHost.LOCATIONS, event -> System.out.println("Dart got event: " + event));
        System.out.println("Dart got reply: " + host.call("startService"));
        System.out.println("Dart got reply: " + host.call("serviceMessage"));

        // Fixes are separated by ";" and each is "lat,lng". A malformed entry throws when it is
        // parsed below.
        String[] fixes = System.getProperty("fixes", "52.5200,13.4050;52.5205,13.4061").split(";");
        for (int i = 0; i < fixes.length; i++) {
            String[] latLng = fixes[i].split(",");
            // Only the last fix arrives in the background, after the notification is printed.
            // Earlier fixes arrive while resumed, and each of those reaches Dart twice.
            if (i == fixes.length - 1) {
                System.out.println("-- app goes to the background");
                host.toBackground();
                Notification notification = host.foregroundNotification();
                // This needs the service to be in the foreground with at least one action, or it
                // throws.
                System.out.println("foreground notification: title '"
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "', text '"
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "', ticker '"
                        + notification.tickerText + "', action '" + notification.actions[0].title + "'");
            }
            host.fix(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
        }
        System.out.println("-- app comes back");
        host.toForeground();
        System.out.println("Dart got reply: " + host.call("stopService"));
    }
}
