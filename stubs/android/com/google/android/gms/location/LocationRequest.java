// Stand-in for Play services' LocationRequest: how often and how accurately location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /**
     * Stores any value; Play services throws IllegalArgumentException on an unknown priority.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
