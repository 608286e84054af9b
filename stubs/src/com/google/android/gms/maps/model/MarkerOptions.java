// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// Fluent description of a marker; GoogleMap.addMarker turns it into a Marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String title;
    String snippet;
    LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
