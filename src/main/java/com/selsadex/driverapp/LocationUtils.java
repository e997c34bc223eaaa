/*
 * Turns location fixes into JSON-shaped strings for Dart and keeps the requesting-updates flag in
 * the default shared preferences. formatLocation is called both from LocationUpdatesService and
 * from MainActivity's broadcast receiver, and all its callers share the static lastLocation as the
 * previous fix. eventSink is written by MainActivity's stream handler and read by
 * MainActivity.sendEvent. The flag methods are how the service and the activity agree on whether
 * updates should keep running.
 */
package com.selsadex.driverapp;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import io.flutter.plugin.common.EventChannel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for formatting locations and storing the requesting-updates flag.
 */
class LocationUtils {

    /** Previously formatted location, used to compute bearing and heading. */
    static Location lastLocation;

    /**
     * The service, these helpers and MainActivity's preference listener all use this exact string;
     * changing it loses any flag already stored under the old key.
     */
    final static String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";

    /**
     * Null until Dart starts listening and again after it cancels; sendEvent checks for null
     * before each use.
     */
    static EventChannel.EventSink eventSink;


    /**
     * Prepare location with format. Calculate heading and place it to formatted location.
     *
     * @param lastReceivedLocation Last received Location from Location Callback to be
     *      sent.
     * @return Formatted Location.
     */
    static String formatLocation(Location lastReceivedLocation) {

        // On the first call the previous fix and the new fix are the same object, so there is no
        // earlier point to measure from.
        if (lastLocation == null)
            lastLocation = lastReceivedLocation;

        // bearingTo returns degrees in (-180, 180]; adding 360 to a negative value maps it into 0
        // to 360, so -90 becomes 270.
        double bearing = (lastLocation.bearingTo(lastReceivedLocation) < 0)
                ? lastLocation.bearingTo(lastReceivedLocation) + 360
                : lastLocation.bearingTo(lastReceivedLocation);

        // Measures in the reverse direction, from the new fix back to the previous one, so it
        // points roughly opposite to the bearing.
        double heading = (lastReceivedLocation.bearingTo(lastLocation) < 0)
                ? lastReceivedLocation.bearingTo(lastLocation) + 360
                : lastReceivedLocation.bearingTo(lastLocation);

        /*
         * On SDK levels below 26 the accuracy values are sent as 0 and heading and bearing are
         * computed from the previous location.
         */

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Formatting in UTC keeps the literal 'Z' suffix correct; the time is when formatting
        // runs, not the fix's own timestamp.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcAsISO = df.format(new Date());
        String formattedLocation;
        // getBearingAccuracyDegrees and getSpeedAccuracyMetersPerSecond exist only from API 26, so
        // older devices take the branch that does not call them.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // Heading accuracy comes from the previous fix, while bearing accuracy comes from the
            // new one.
            double headingAccuracy = lastLocation.getBearingAccuracyDegrees();
            float bearingAccuracy = lastReceivedLocation.getBearingAccuracyDegrees();

            // Plain concatenation with no escaping; every value is a number except the timestamp,
            // which has a fixed format. Both heading and bearing report the fix's own getBearing.
            formattedLocation = "{\"latitude\":" + lastReceivedLocation.getLatitude()
                    + ",\"longitude\":" + lastReceivedLocation.getLongitude()
                    + ",\"speed\":" + lastReceivedLocation.getSpeed()
                    + ",\"altitude\":" + lastReceivedLocation.getAltitude()
                    + ",\"accuracy\":" + lastReceivedLocation.getAccuracy()
                    + ",\"speedAccuracy\":" + lastReceivedLocation.getSpeedAccuracyMetersPerSecond()
                    + ",\"headingAccuracy\":" + headingAccuracy
                    + ",\"heading\":" + lastReceivedLocation.getBearing()
                    + ",\"bearing\":" + lastReceivedLocation.getBearing()
                    + ",\"bearingAccuracy\":" + bearingAccuracy
                    + ",\"datetime\":\"" + utcAsISO + "\"}";
        } else {
            formattedLocation = "{\"latitude\":" + lastReceivedLocation.getLatitude()
                    + ",\"longitude\":" + lastReceivedLocation.getLongitude()
                    + ",\"speed\":" + lastReceivedLocation.getSpeed()
                    + ",\"altitude\":" + lastReceivedLocation.getAltitude()
                    + ",\"accuracy\":" + lastReceivedLocation.getAccuracy()
                    + ",\"speedAccuracy\":" + "0"
                    + ",\"headingAccuracy\":" + "0.0"
                    + ",\"heading\":" + bearing
                    + ",\"bearing\":" + heading
                    + ",\"bearingAccuracy\":" + "0.0"
                    + ",\"datetime\":\"" + utcAsISO + "\"}";
        }


        // Must run after both branches so the next call measures from this fix, whichever caller
        // supplied it.
        lastLocation = lastReceivedLocation;

        return formattedLocation;
    }

    /**
     * Null is possible before the service's first getLastLocation call completes, so a placeholder
     * text is returned instead.
     */
    static String describeLocation(Location location) {
        if (location == null) {
            return "Unknown location";
        } else {
            return "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
        }
    }

    static boolean isRequestingUpdates(Context context) {
        // Returns false when the flag has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    static void setRequestingUpdates(Context context, boolean requestingUpdates) {
        // apply writes to disk asynchronously, but the new value is visible to readers at once and
        // notifies registered preference listeners such as MainActivity.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingUpdates)

                .apply();
    }


}
