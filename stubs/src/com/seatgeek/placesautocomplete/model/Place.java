// Plain stand-in for SeatGeek's places autocomplete, which no registry here serves: a chosen
// place, known only by the text that describes it.
package com.seatgeek.placesautocomplete.model;

public class Place {

    public final String description;

    public Place(String description) {
        this.description = description;
    }
}
