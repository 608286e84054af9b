// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// MapView.getMapAsync hands its GoogleMap to this callback once the map is "ready".
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
