/*
 * Forward-geocodes a selected place's description to at most one address on a worker thread. A
 * usable result is handed to ApplyAddressRunnable on the UI thread. An empty list, or a zero
 * latitude or longitude, shows the owner's error dialog instead.
 */
package com.evlalor.myauroraforecast.controllers;

import android.location.Address;

import com.evlalor.myauroraforecast.models.CustomGeocoder;
import com.seatgeek.placesautocomplete.model.Place;

import java.util.List;

class PlaceGeocodeRunnable implements Runnable {
    final PlaceSelectedListener listener;
    final Place place;

    PlaceGeocodeRunnable(PlaceSelectedListener listener, Place place) {
        this.listener = listener;
        this.place = place;
    }

    @Override
    public void run() {
        try {
            final CustomGeocoder geocoder = new CustomGeocoder(listener.host);
            final List<Address> list = geocoder.getFromLocationName(place.description, 1);
            if (list.size() > 0) {
                Address address = list.get(0);
                if (address.getLatitude() == 0 || address.getLongitude() == 0) {
                    listener.owner.showErrorDialog(listener.host);
                } else {

                    listener.owner.runOnUiThread(new ApplyAddressRunnable(this, address));
                }
            } else {
               listener.owner.showErrorDialog(listener.host);
            }
        } catch (Exception ex) {
            // Other exceptions, including one from a null list, are only logged, and the done item
            // stays hidden.
            ex.printStackTrace();
        }
    }
}
