/*
 * One timed solar-wind sample with its Bt and Bz values, parsed once from JSON and then only read.
 */
package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

import java.util.Date;

public class SolarWindConditions {

    private Date time;
    private double windBt;
    private double windBz;

    /**
     * "time" is in Unix seconds; a missing Bt or Bz gives -999.
     */
    public SolarWindConditions(JSONObject json) {
        // The seconds are multiplied as a long, so large values don't overflow. For example, a
        // "time" of 60 gives 60000 ms, one minute past the epoch.
        time = new Date(json.optLong("time", 0) * 1000);
        windBt = json.optDouble("bt", -999);
        windBz = json.optDouble("bz", -999);
    }

    public Date getTime() {
        return time;
    }

    public double getWindBt() {
        return windBt;
    }

    public double getWindBz() {
        return windBz;
    }
}
