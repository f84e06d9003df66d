// Stand-in for AMap's Polygon (a polygon drawn by the 3D map SDK): plain stand-in that keeps its
// points, stroke and fill until removed; contains() computes for real (even-odd ray test in
// longitude/latitude).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final OverlayHost host;
    private final List<LatLng> points;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean removed;

    /** Made by AMap.addPolygon. */
    public Polygon(OverlayHost host, PolygonOptions options) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public boolean contains(LatLng point) {
        if (point == null || points.size() < 3) {
            return false;
        }
        boolean inside = false;
        int n = points.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)) {
                double lng = (b.longitude - a.longitude) * (point.latitude - a.latitude)
                        / (b.latitude - a.latitude) + a.longitude;
                if (point.longitude < lng) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (host != null) {
                host.removeOverlay(this);
            }
        }
    }
}
