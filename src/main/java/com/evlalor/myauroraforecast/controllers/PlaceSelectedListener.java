/*
 * Reacts to a chosen search suggestion by hiding the done action, so the earlier location can't be
 * confirmed meanwhile. It then starts a new thread that geocodes the place and applies the result
 * to owner.
 */
package com.evlalor.myauroraforecast.controllers;

import android.app.Activity;

import com.evlalor.myauroraforecastpro.R;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.model.Place;

class PlaceSelectedListener implements OnPlaceSelectedListener {
    final Activity host;
    final ChangeLocationActivity owner;

    PlaceSelectedListener(ChangeLocationActivity owner, Activity host) {
        this.owner = owner;
        this.host = host;
    }

    @Override
    public void onPlaceSelected(final Place place) {
        try {
            owner.menu.findItem(R.id.action_done).setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Thread t = new Thread(new PlaceGeocodeRunnable(this, place));
        t.start();
    }
}
