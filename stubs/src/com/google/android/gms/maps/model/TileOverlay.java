// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// A tile layer on a GoogleMap: keeps its provider, z-index and transparency, and counts
// clearTileCache calls (no tiles are fetched or cached). remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final float zIndex;
    private float transparency;
    private int cacheClears;

    /** Made by GoogleMap.addTileOverlay; owner is the map's list of tile overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("no tile provider in tile overlay options");
        }
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
        this.zIndex = options.getZIndex();
    }

    public float getTransparency() {
        return transparency;
    }

    /** 0 is opaque and 1 fully transparent. */
    public void setTransparency(float transparency) {
        if (transparency < 0f || transparency > 1f) {
            throw new IllegalArgumentException("transparency must be in 0..1");
        }
        this.transparency = transparency;
    }

    public void clearTileCache() {
        cacheClears++;
    }

    public void remove() {
        owner.remove(this);
    }
}
