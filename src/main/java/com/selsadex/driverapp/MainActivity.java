/*
 * Connects the Dart side to LocationUpdatesService. An event channel hands its sink to
 * LocationUtils.eventSink, and a method channel takes startService, stopService and
 * serviceMessage. The activity binds to the service in onStart and unbinds in onStop, so start and
 * stop requests from Dart are held in pendingRequest until onServiceConnected delivers the
 * service. Locations reach Dart through sendEvent, which is called by the service and by the local
 * broadcast receiver registered between onResume and onPause. They pass only while a sink exists
 * and serviceStarted is true.
 */
package com.selsadex.driverapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.embedding.android.e_2;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves as its own shared-preference listener and as the stream handler of the event channel.
 */
public class MainActivity extends e_2 implements SharedPreferences.OnSharedPreferenceChangeListener, EventChannel.StreamHandler {


    /**
     * Static because the static sendEvent reads it; the method channel sets it to true on start
     * and false on stop.
     */
    private static boolean serviceStarted = false;
    /**
     * Null until onServiceConnected runs, and reset to null when the service disconnects.
     */
    private LocationUpdatesService locationService = null;
    /**
     * Records whether bindService succeeded so that onStop unbinds only a live binding; unbinding
     * twice throws.
     */
    private boolean bound = false;
    /** What Dart asked for before the service connected: true to start updates, false to stop. */
    private Boolean pendingRequest = null;

    private LocationReceiver locationReceiver;

    /**
     * Static, so the count survives activity recreation within the same process.
     */
    public static int messageCount = 0;



    /**
     * Static so the service can call it without an activity reference; when either check fails,
     * the location is dropped with no error.
     */
    static void sendEvent(String location) {

        if (LocationUtils.eventSink != null) {
            if(serviceStarted)
                LocationUtils.eventSink.success(location);
        }
    }

    private void setRequestingUpdates(boolean requestingUpdates) {

    }

    /** Starts or stops updates in the service, or keeps the request until the service connects. */
    private void requestUpdates(boolean start) {
        // Only the latest request is kept: a start followed by a stop before connection leaves
        // false, and the service receives only the stop.
        if (locationService == null)
            pendingRequest = start;
        else if (start)
            locationService.requestLocationUpdates();
        else
            locationService.removeLocationUpdates();
    }

    private boolean hasLocationPermission(boolean ifTrueForegroundPermission) {


        // Passing false checks background access on API 29 and later, or fine access before that,
        // when no separate background permission exists; passing true checks fine access.
        if (!ifTrueForegroundPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else {
                return
                        PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        else{
            return
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    @Override
    public void B(FlutterEngine flutterEngine) {

        GeneratedPluginRegistrant.registerWith(flutterEngine);


        // The channel name is what Dart subscribes to; onListen and onCancel below receive its
        // sink.
        new EventChannel(
                flutterEngine.h().j(),
                "com.test.backgroundLocation")
                .setStreamHandler(this);

        new MethodChannel(flutterEngine.h().j(), "com.test.messages").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Method names not matched below fall through without replying to result.
                if (call.a.equals("startService")) {

                    // With background access the reply is "start service"; with only fine access
                    // it is "start service-ask"; with neither, Dart gets error 401 and nothing
                    // starts.
                    if (!hasLocationPermission(false)) {
                        if(!hasLocationPermission(true)) {
                            result.error(
                                    "401",
                                    "No permissions",
                                    new Exception("No permissions "));
                            return;
                        }else
                        {
                            // locationService is set only after onServiceConnected has run,
                            // following bindService in onStart; until then the request waits.
                            requestUpdates(true);
                            // Set at once even when the request is still queued, so events flow as
                            // soon as the service begins delivering.
                            serviceStarted=true;
                            result.success("start service-ask");
                        }
                    }else {
                        requestUpdates(true);
                        serviceStarted=true;
                        result.success("start service");
                    }




                }else if(call.a.equals("stopService")){
                    requestUpdates(false);
                    serviceStarted=false;
                    result.success("stop service");
                }
                else if(call.a.equals("serviceMessage")){
                    messageCount++;
                    result.success("Service Message Received  :" + messageCount);
                }
            }
        });

    }

    /**
     * Monitors the state of the connection to the service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because the service runs in this process and returns its
            // LocalBinder.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            bound = true;
            // Replays the queued request once; clearing it afterwards keeps a later reconnect from
            // repeating it.
            if (pendingRequest != null)
                requestUpdates(pendingRequest);
            pendingRequest = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process ends unexpectedly; later Dart requests are queued
            // again until a new connection arrives.
            locationService = null;
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationReceiver = new LocationReceiver();
        if (LocationUtils.isRequestingUpdates(this)) {
            hasLocationPermission(false);
        }
    }


    /**
     * Receiver for broadcasts sent by {@link LocationUpdatesService}.
     */
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This extra key matches the one the service puts in its broadcast.
            Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.location");
            if (location != null) {
                // Goes through the same sink and serviceStarted checks as the service's direct
                // calls.
                sendEvent(LocationUtils.formatLocation(location));

            }

           }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the updates flag; changes to other preferences are ignored.
        if (key.equals(LocationUtils.KEY_REQUESTING_LOCATION_UPDATES)) {
            setRequestingUpdates(sharedPreferences.getBoolean(LocationUtils.KEY_REQUESTING_LOCATION_UPDATES,
                    false));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        setRequestingUpdates(LocationUtils.isRequestingUpdates(this));
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
        // arrives later, on the main thread.
        bound = bindService(new Intent(this, LocationUpdatesService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound) {
            // Unbind from the service. This signals to the service that this activity is no longer
            // in the foreground, and the service can respond by promoting itself to a foreground
            // service.
            unbindService(serviceConnection);
            bound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);


        super.onStop();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is resumed, so broadcasts sent while it is paused
        // miss this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter("com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        super.onPause();
    }


    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Kept in a static field so the service's static sendEvent path can reach Dart.
        LocationUtils.eventSink = events;

    }

    @Override
    public void onCancel(Object arguments) {
        // Clearing the sink makes sendEvent skip delivery until Dart listens again.
        LocationUtils.eventSink = null;
    }
}
