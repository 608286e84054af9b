// Plain stand-in for the fused location API, which needs Google Play services (absent here).
// Hands requests on to Android's LocationManager: the last fix is the newest last-known
// location over all providers, and updates come from a provider picked by the priority.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Fails the task, rather than throwing, when location permission is missing. */
    public Task<Location> getLastLocation() {
        LocationManager manager = locationManager();
        if (manager == null) {
            return Tasks.forResult(null);
        }
        try {
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Registering a callback again replaces its earlier registration. A missing location
     * permission surfaces as SecurityException, thrown from this call.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager manager = locationManager();
        if (manager == null) {
            return Tasks.forException(new IllegalStateException("no LocationManager"));
        }
        String provider = chooseProvider(manager, request.getPriority());
        if (provider == null) {
            return Tasks.forException(new IllegalStateException("no location provider"));
        }
        synchronized (listeners) {
            LocationListener old = listeners.remove(callback);
            if (old != null) {
                manager.removeUpdates(old);
            }
            LocationListener listener = new CallbackListener(callback);
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        LocationManager manager = locationManager();
        if (listener != null && manager != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * High accuracy prefers GPS and anything else the network provider. When that one is off,
     * the first enabled provider is used; when none is enabled, the preferred one if it exists.
     */
    private static String chooseProvider(LocationManager manager, int priority) {
        String preferred = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (manager.isProviderEnabled(preferred)) {
            return preferred;
        }
        List<String> enabled = manager.getProviders(true);
        if (!enabled.isEmpty()) {
            return enabled.get(0);
        }
        List<String> all = manager.getAllProviders();
        if (all.contains(preferred)) {
            return preferred;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    private static final class CallbackListener implements LocationListener {
        private final LocationCallback callback;

        CallbackListener(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }
}
