// Stand-in for AMap's NavigateArrowOptions (the 3D map SDK's arrow-line settings): plain stand-in
// that keeps the points, width and colour given, for AMap.addNavigateArrow.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class NavigateArrowOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 10.0f;
    private int topColor = 0xff6db74d;

    public NavigateArrowOptions add(LatLng... points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public NavigateArrowOptions width(float width) {
        this.width = width;
        return this;
    }

    public NavigateArrowOptions topColor(int topColor) {
        this.topColor = topColor;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getTopColor() {
        return topColor;
    }
}
