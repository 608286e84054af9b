// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// A TileProvider whose tiles are downloaded from the URL the subclass names for each tile.
package com.google.android.gms.maps.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    /** Returns null when there is no URL or the download fails. Blocks, so call it off the UI thread. */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        try (InputStream input = url == null ? null : url.openStream()) {
            return input == null ? null : new Tile(width, height, input.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }
}
