// Plain stand-in for the fused location API, which needs Google Play services (absent here).
// Receives location fixes; subclasses override onLocationResult.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
