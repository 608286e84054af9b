/*
 * Applies a geocoded search result on the UI thread, reaching the activity's shared fields through
 * the geocode runnable's listener. It replaces the stored location with one named after the chosen
 * place, hides the soft keyboard, swaps the map marker for one at the new point with the camera at
 * zoom 12, and shows the done action again.
 */
package com.evlalor.myauroraforecast.controllers;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.myauroraforecast.models.CustomLocation;
import com.evlalor.myauroraforecastpro.R;

class ApplyAddressRunnable implements Runnable {
    final PlaceGeocodeRunnable geocodeRunnable;
    final Address address;

    ApplyAddressRunnable(PlaceGeocodeRunnable geocodeRunnable, Address address) {
        this.geocodeRunnable = geocodeRunnable;
        this.address = address;
    }

    @Override
    public void run() {
        // A new object replaces the old one rather than editing it, so a long-press lookup still
        // pending in the activity finds a different location and drops its result. The name is set
        // here too, so the done action skips its wait dialog.
        geocodeRunnable.listener.owner.location = new CustomLocation();
        geocodeRunnable.listener.owner.location.setLocationName(geocodeRunnable.place.description);
        geocodeRunnable.listener.owner.location.setLatitude(address.getLatitude());
        geocodeRunnable.listener.owner.location.setLongitude(address.getLongitude());
        try {
            // With no focused view there is no window token, so the keyboard step is skipped.
            View view = geocodeRunnable.listener.host.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) geocodeRunnable.listener.owner.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The old marker is removed at once, but the new one is added only when the map callback
        // runs.
        if (geocodeRunnable.listener.owner.marker != null)
            geocodeRunnable.listener.owner.marker.remove();
        geocodeRunnable.listener.owner.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                geocodeRunnable.listener.owner.marker = googleMap.addMarker(new MarkerOptions()
                        .title(geocodeRunnable.listener.owner.location.getLocationName())
                        .position(latLng));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
            }
        });

        try {
            // Shows again the action that was hidden when the place was selected; a null menu
            // throws and is only logged.
            geocodeRunnable.listener.owner.menu.findItem(R.id.action_done).setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
