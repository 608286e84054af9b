/*
 * Groups one day's cloud forecasts parsed from JSON: the constructor reads the date and turns each
 * object in "forecasts" into a WeatherForecast, in array order.
 */
package com.evlalor.myauroraforecast.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The cloud forecasts of one day, "yyyy-MM-dd" in the location's time zone.
 */
public class WeatherDay {

    private String dateString;
    private ArrayList<WeatherForecast> forecasts = new ArrayList<>();

    public WeatherDay(JSONObject json) {
        dateString = json.optString("date");
        // optJSONArray returns null when "forecasts" is missing or is not an array; the list then
        // stays empty instead of an exception being thrown.
        JSONArray list = json.optJSONArray("forecasts");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Entries that are not objects come back null and are skipped. For example, [{},
                // 5, {}] yields two forecasts.
                JSONObject forecast = list.optJSONObject(i);
                if (forecast != null) {
                    forecasts.add(new WeatherForecast(forecast));
                }
            }
        }
    }

    public String getDateString() {
        return dateString;
    }

    /**
     * Returns the live list, so changes made by a caller show up in this day's forecasts.
     */
    public ArrayList<WeatherForecast> getForecasts() {
        return forecasts;
    }
}
