// Stand-in for Google Play services' location entry point (play-services-location 17.0.0 API).
// Play services is not on these machines: the client it gives hands on to Android's own
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
