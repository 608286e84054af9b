// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// A plain dark view that owns one GoogleMap, records the lifecycle calls forwarded to it and
// hands the map to getMapAsync callbacks on the main thread. No tiles are drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFF1E2A36;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private String state = "new";

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(context);
        setBackgroundColor(BACKGROUND);
    }

    /** Like the real one, the callback always runs later, never inside this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        state = "created";
    }

    public void onStart() {
        state = "started";
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    public void onStop() {
        state = "stopped";
    }

    public void onDestroy() {
        state = "destroyed";
    }

    public void onLowMemory() {
        // Nothing is cached, so there is nothing to free.
    }

    public void onSaveInstanceState(Bundle outState) {
        // The map keeps no state that must survive re-creation.
    }
}
