package com.evlalor.myauroraforecast.models;

/**
 * Plain mutable holder for a tour's title, description and link. All three stay null until their
 * setters run, and the values are never checked.
 */
public class Tour {

    private String tourTitle;
    private String tourDescription;
    private String url;

    public String getTourTitle() {
        return tourTitle;
    }

    public String getTourDescription() {
        return tourDescription;
    }

    public String getUrl() {
        return url;
    }

    public void setTourTitle(String tourTitle) {
        this.tourTitle = tourTitle;
    }

    public void setTourDescription(String tourDescription) {
        this.tourDescription = tourDescription;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
