// Stand-in for AMap's NavigateArrow (an arrow line drawn by the 3D map SDK): plain stand-in that
// keeps its points, width and colour until removed.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class NavigateArrow {

    private final OverlayHost host;
    private final List<LatLng> points;
    private final float width;
    private final int topColor;
    private boolean removed;

    /** Made by AMap.addNavigateArrow. */
    public NavigateArrow(OverlayHost host, NavigateArrowOptions options) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.width = options.getWidth();
        this.topColor = options.getTopColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getTopColor() {
        return topColor;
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
