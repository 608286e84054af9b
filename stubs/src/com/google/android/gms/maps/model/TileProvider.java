// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// Supplies the image for one map tile, or null when there is none.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
