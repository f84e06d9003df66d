// Stand-in for AMap's Circle (a circle drawn by the 3D map SDK): plain stand-in that keeps its
// centre, radius, stroke and fill until removed; contains() computes for real (great-circle
// distance to the centre against the radius).
package com.amap.api.maps.model;

import com.amap.api.maps.AMapUtils;

public final class Circle {

    private final OverlayHost host;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean removed;

    /** Made by AMap.addCircle. */
    public Circle(OverlayHost host, CircleOptions options) {
        this.host = host;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public boolean contains(LatLng point) {
        if (point == null || center == null) {
            return false;
        }
        return AMapUtils.calculateLineDistance(center, point) <= radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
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
