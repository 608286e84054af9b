package com.evlalor.myauroraforecast.models;

import org.json.JSONObject;

import java.util.Date;

public class ForecastProbability {

    private int probability;
    private Date time;

    /**
     * A missing probability gives -999; "time" is in Unix seconds, and a missing one gives the
     * epoch.
     */
    public ForecastProbability(JSONObject json) {
        probability = json.optInt("probability", -999);
        time = new Date(json.optLong("time", 0) * 1000);
    }

    public int getProbability() {
        return probability;
    }

    public Date getTime() {
        return time;
    }
}
