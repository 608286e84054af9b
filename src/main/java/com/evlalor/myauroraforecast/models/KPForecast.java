/*
 * Holds one Kp value with its time and id, read from a JSON object in the constructor and editable
 * through setters.
 */
package com.evlalor.myauroraforecast.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class KPForecast {

    private double kpValue;
    private Date time;
    private String forecastID;

    /**
     * A null object leaves kp at 0.0 and time and id at null, and a missing "kp" gives -999.
     * "time" is in seconds, so 60 becomes 60000 ms; without it, "date" is parsed as yyyy-MM-dd,
     * falling back to the current time.
     */
    public KPForecast(JSONObject jsonAPIResult){

        if (jsonAPIResult != null) {

            forecastID = jsonAPIResult.optString("id");
            kpValue = jsonAPIResult.optDouble("kp", -999);
            if (jsonAPIResult.opt("time") != null)
            {
                time = new Date(jsonAPIResult.optLong("time", 0) * 1000);
            } else {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    time = dateFormat.parse(jsonAPIResult.optString("date"));
                }catch(Exception terrible){
                    time = new Date();
                }
            }
        }
    }

    public String getForecastID() {
        return forecastID;
    }

    public double getKpValue() {
        return kpValue;
    }

    public Date getTime() {
        return time;
    }

    public void setForecastID(String forecastID) {
        this.forecastID = forecastID;
    }

    public void setKpValue(double kpValue) {
        this.kpValue = kpValue;
    }

    public void setTime(Date time) {
        this.time = time;
    }

}
