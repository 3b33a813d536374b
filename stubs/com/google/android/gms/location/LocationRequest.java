// Stand-in for Google Play services location (a device service): how often and how precisely
// locations are wanted. The stand-in passes on every fix the platform gives, so the values are
// only kept.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private long fastestInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Any value is kept; the real class rejects an unknown priority with
        // IllegalArgumentException.
        this.priority = priority;
        return this;
    }

    /**
     * In milliseconds.
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /**
     * In milliseconds.
     */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
