// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// Where the map camera looks: a target point and a zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
    }
}
