// Plain stand-in for the fused location API, which needs Google Play services (absent here).
// Entry point that hands out a FusedLocationProviderClient backed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
