// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// Keeps the map's gesture setting; nothing is drawn or touched, so it only records the flag.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
