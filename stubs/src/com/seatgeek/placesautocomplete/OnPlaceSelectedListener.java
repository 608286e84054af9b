// Plain stand-in for SeatGeek's places autocomplete, which no registry here serves: told when the
// user confirms a place.
package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.Place;

public interface OnPlaceSelectedListener {

    void onPlaceSelected(Place place);
}
