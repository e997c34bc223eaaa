// Stand-in for Google Play services' LocationCallback (play-services-location 17.0.0 API).
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
