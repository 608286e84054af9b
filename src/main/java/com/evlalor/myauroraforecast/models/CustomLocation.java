/*
 * Mutable holder for a place the user chose, filled one field at a time through setters. Nothing
 * is validated.
 */
package com.evlalor.myauroraforecast.models;

/**
 * A place the user picked. The name and time zone stay null until they are known.
 */
public class CustomLocation {

    /**
     * The coordinates start at 0.0 until their setters run, so a location that was never set reads
     * as the point 0°, 0°.
     */
    private double latitude;
    private double longitude;
    private String locationName;
    /**
     * Callers must allow for a null time zone, since nothing ever requires this field to be set.
     */
    private String timezone;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
