package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

/**
 * A range of longitudes, both ends included, where the radar cloud tiles are not used.
 */
public class BlockedLongitudes {

    private double startLongitude;
    private double endLongitude;

    public BlockedLongitudes(JSONObject json) {
        startLongitude = json.optDouble("start", -999);
        endLongitude = json.optDouble("end", -999);
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }
}
