/*
 * Holds one suggested viewing place read from a JSON object. Its fields are set once in the
 * constructor and are only read through getters afterwards.
 */
package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

public class BestLocation {

    private String uniqueID;
    private String locationName;
    private double latitude;
    private double longitude;

    /**
     * A missing coordinate gives -999, a missing id or name "".
     */
    public BestLocation(JSONObject json) {
        uniqueID = json.optString("id");
        locationName = json.optString("name");
        // -999 lies outside the valid latitude range (-90 to 90) and longitude range (-180 to
        // 180), so a missing coordinate can be told apart from a real one.
        latitude = json.optDouble("latitude", -999);
        longitude = json.optDouble("longitude", -999);
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getLocationName() {
        return locationName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
