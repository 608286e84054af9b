// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// Holds the camera position a CameraUpdateFactory call worked out; GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
