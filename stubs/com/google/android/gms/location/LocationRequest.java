// Stand-in for Google Play services' LocationRequest (play-services-location 17.0.0 API): keeps
// what it is given; the fused client stand-in uses the interval.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Defaults to 0, unlike Play services' hour.
     */
    private long interval;
    private long fastestInterval;
    private int priority;

    public final LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public final LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public final LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public final long getInterval() {
        return interval;
    }
}
