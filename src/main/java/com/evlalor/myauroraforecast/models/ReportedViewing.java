/*
 * Holds one reported sighting parsed from a JSON object. The centre and the two per-axis radii are
 * fixed in the constructor and only read afterwards.
 */
package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

/**
 * A sighting users reported: a box of centre ± radius degrees.
 */
public class ReportedViewing {

    private String uniqueID;
    private double latitude;
    private double longitude;
    /**
     * Latitude and longitude have separate radii, so the box need not be square. For example, a
     * latitude of 65 with a radius of 2 covers 63 to 67.
     */
    private double radiusLatitude;
    private double radiusLongitude;

    /**
     * A missing number gives -999, a missing id "".
     */
    public ReportedViewing(JSONObject json) {
        // optString gives "" when "id" is missing, so the id is never null.
        uniqueID = json.optString("id");
        latitude = json.optDouble("latitude", -999);
        longitude = json.optDouble("longitude", -999);
        radiusLatitude = json.optDouble("radiusLatitude", -999);
        radiusLongitude = json.optDouble("radiusLongitude", -999);
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadiusLatitude() {
        return radiusLatitude;
    }

    public double getRadiusLongitude() {
        return radiusLongitude;
    }
}
