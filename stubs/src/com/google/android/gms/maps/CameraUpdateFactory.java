// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// Builds CameraUpdates: a point with a zoom, or the centre of some bounds with a zoom level
// that fits their span (zoom = log2(360 / span), clamped to 2..21).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    /** The padding is accepted but not used: this map has no on-screen size to fit. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double span = Math.max(latSpan, lngSpan);
        // A single point has span 0, which gives +infinity and so the highest zoom.
        double zoom = Math.log(360.0 / span) / Math.log(2);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) zoom));
    }
}
