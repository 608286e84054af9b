// Plain stand-in for SeatGeek's places autocomplete, which no registry here serves: which kind of
// places a search is about.
package com.seatgeek.placesautocomplete.model;

public enum AutocompleteResultType {
    CITIES_ONLY
}
