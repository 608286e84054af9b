// Plain stand-in for the fused location API, which needs Google Play services (absent here).
// How often and how precisely location updates are wanted. Defaults: one hour, balanced power.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = 10 * 60 * 1000L;
    private long maxWaitTime;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        checkNotNegative(millis);
        // Unlike the Play services class, which also sets the fastest interval to a sixth of this
        // value until setFastestInterval is called, this stub leaves the fastest interval at ten
        // minutes.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        checkNotNegative(millis);
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        checkNotNegative(millis);
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("unknown priority " + priority);
        }
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    private static void checkNotNegative(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("negative time " + millis);
        }
    }
}
