/*
 * One timed solar-wind sample of speed and density, parsed once from JSON and then only read.
 */
package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

import java.util.Date;

public class SolarWindSpeed {

    private Date time;
    private double windSpeed;
    private double density;

    /**
     * "time" is in Unix seconds; a missing speed or density gives -999.
     */
    public SolarWindSpeed(JSONObject json) {
        // optLong returns a long, so the ×1000 conversion to milliseconds happens in long
        // arithmetic and cannot overflow an int.
        time = new Date(json.optLong("time", 0) * 1000);
        windSpeed = json.optDouble("speed", -999);
        density = json.optDouble("density", -999);
    }

    public Date getTime() {
        return time;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getDensity() {
        return density;
    }
}
