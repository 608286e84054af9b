// Plain stand-in for the Google Maps API, which needs Google Play services (absent here).
// A polygon on a GoogleMap: keeps its points, colours, stroke width and tag. remove() takes
// it out of the map's polygon list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final boolean clickable;
    private float strokeWidth = 10f;
    private int strokeColor = 0xFF000000;
    private int fillColor = 0x00000000;
    private Object tag;

    /** Made by GoogleMap.addPolygon; owner is the map's list of polygons. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.clickable = options.clickable;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.remove(this);
    }
}
