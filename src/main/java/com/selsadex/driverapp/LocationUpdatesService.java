package com.selsadex.driverapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A bound and started service that is promoted to a foreground service when location updates have
 * been requested and all clients unbind.
 */
public class LocationUpdatesService extends Service {

    /**
     * Also names the handler thread started in onCreate, so log lines and that thread share one
     * label.
     */
    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * One binder is handed to every client. Clients cast it back to LocalBinder, which works only
     * when they run in this same process.
     */
    private final IBinder binder = new LocalBinder();
    // The fused location client, LocationRequest, callbacks.
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private Handler handler;

    // Used only for local storage of the last known location.
    private Location currentLocation;

    // Indicates if the activity got destroyed due to configuration changes (such as rotation).
    private boolean changingConfiguration = false;

    private NotificationManager notificationManager;

    //Creates location request.
    private void createLocationRequest() {
        // Built once in onCreate and reused by every requestLocationUpdates call, so changes here
        // take effect only in a newly created service.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    //Asynchronously gets the last known location.
    private void requestLastLocation() {
        try {
            // Throws SecurityException without location permission. The catch only logs, so
            // currentLocation stays null and the notification text reads "Unknown location".
            fusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // Assigned only when the check passes and the value is non-null,
                                // so this callback never resets currentLocation to null.
                                currentLocation = task.getResult();
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException ex) {
            Log.e(TAG, "Lost location permission." + ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // This key must match the extra put in buildNotification exactly. Any other key reads as
        // false and the service keeps running.
        boolean startedFromNotification = intent.getBooleanExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification",
                false);
        //If started from the notification, stop updates and the service.
        if (startedFromNotification) {
            // This clears the stored requesting flag, so a later onUnbind will not promote the
            // service to the foreground again.
            removeLocationUpdates();
            stopSelf();
        }
        // If the system kills the process, the service is not recreated until a client starts or
        // binds it again.
        return START_NOT_STICKY;
    }

    //Constructs and returns the notification.
    private Notification buildNotification() {
        // Targets this service, so the flagged intent comes back through onStartCommand.
        Intent intent = new Intent(this, LocationUpdatesService.class);

        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        intent.putExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification", true);

        // PendingIntent for onStartCommand(); it is not attached to the notification.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent to launch activity.
        Intent openIntent = new Intent(this, MainActivity.class);
        // Request code 0 with no flags: a later call with an equivalent intent returns the
        // existing PendingIntent unchanged.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);

        // Must match the channel ID created in onCreate. On API 26 and later, a notification
        // posted to a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_patrol");
        builder.addAction(R.drawable.ic_launch,"Open App",openPendingIntent);
        builder.setContentTitle("");
        builder.setContentText(getApplicationContext().getString(R.string.app_title) + " is running in background");
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(LocationUtils.describeLocation(currentLocation));
        builder.setWhen(System.currentTimeMillis());

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_patrol"); // Channel ID
        }

        return builder.build();
    }

    // Handles a new location.
    private void broadcastLocation(Location location) {
        Log.i(TAG, "New location: " +  location);

        // Stored before anything else, so a notification built afterwards shows this fix.
        currentLocation = location;

        // Notify anyone listening for broadcasts about the new location.
        Intent intent = new Intent("com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast");
        intent.putExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.location", location);
        // A local broadcast stays inside this app. MainActivity's receiver gets it only while that
        // activity is resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The direct static call still reaches the Flutter side when no activity receiver is
        // registered, such as while running in the foreground after all clients unbind.
        MainActivity.sendEvent(LocationUtils.formatLocation(location));


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks the unbind that follows a rotation, so onUnbind skips promotion for it.
        changingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.i(TAG, "in onBind()");
        // A bound client means the app is visible. The true argument also removes the foreground
        // notification.
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {

        // Called when a client returns to the foreground and binds once again with this
        // service. The service should cease to be a foreground service when that happens.
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.i(TAG, "Last client unbound from service");

        // Called when the last client unbinds from this service. If this method is called due
        // to a configuration change, we do nothing. Otherwise, we make this service a
        // foreground service.
        if (!changingConfiguration && LocationUtils.isRequestingUpdates(this)) {
            Log.i(TAG, "Starting foreground service");

            // Promotion happens only when the stored flag says updates are running.
            // startForeground requires a nonzero notification ID.
            startForeground(12345678, buildNotification());
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    /**
     * Makes a request for location updates.
     */
    public void requestLocationUpdates() {

        Log.i(TAG, "Requesting location updates");
        try {
            // The flag is written before the request so the catch can roll it back. startService
            // keeps the service alive after clients unbind; a bound-only service would be
            // destroyed on the last unbind.
            LocationUtils.setRequestingUpdates(this, true);
            startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
            // Callbacks arrive on the calling thread's looper. Called from the Flutter method
            // handler, that is the main thread.
            fusedLocationClient
                    .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }
        catch (SecurityException ex) {
            LocationUtils.setRequestingUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + ex);
        }
    }

    public void removeLocationUpdates() {

        Log.i(TAG, "Removing location updates");
        try {
                // If this throws, the flag is set back to true, since updates may still be active.
                fusedLocationClient.removeLocationUpdates(locationCallback);
            LocationUtils.setRequestingUpdates(this, false);

            // This ends only the started state. While a client is still bound, the service lives
            // on until it unbinds.
            stopSelf();

        } catch (SecurityException ex) {
            LocationUtils.setRequestingUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + ex);
        }
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                broadcastLocation(locationResult.getLastLocation());
            }
        };

        // Must run before any client can call requestLocationUpdates. onCreate always completes
        // before onBind.
        createLocationRequest();
        requestLastLocation();

        // Background thread for the service's handler.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        /// Create the channel for the notification
        // Notification channels exist only on API 26 and later. Re-creating an existing channel
        // with the same ID leaves it as it is, so running this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationManager.createNotificationChannel(
                    new NotificationChannel("channel_patrol", name, importance));

        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();

    }
}
