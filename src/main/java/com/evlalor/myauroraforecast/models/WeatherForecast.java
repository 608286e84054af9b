package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

import java.util.Date;

public class WeatherForecast {

    private Date time;
    private double cloudCoverage;

    /**
     * "time" is in Unix seconds; "clouds" is the cloud cover in percent, -999 when missing.
     */
    public WeatherForecast(JSONObject json) {
        time = new Date(json.optLong("time", 0) * 1000);
        cloudCoverage = json.optDouble("clouds", -999);
    }

    public Date getTime() {
        return time;
    }

    public double getCloudCoverage() {
        return cloudCoverage;
    }
}
