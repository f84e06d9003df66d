// Stand-in for AMap's Projection (screen <-> map conversion of the 3D map SDK): computes for real a
// Web-Mercator projection against the map view's size and the map's current camera (bearing and
// tilt not applied).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/**
 * Converts between screen pixels and LatLng by offsetting from the camera target in Mercator
 * units, scaled by the world size at the camera zoom, with the view centre as the target's pixel.
 * getVisibleRegion reads the four view corners back through fromScreen.
 */
public final class Projection {

    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double world = Mercator.worldSize(camera.zoom);
        double dx = Mercator.x(latLng.longitude) - Mercator.x(camera.target.longitude);
        // The shorter way round the date line.
        if (dx > 0.5D) {
            dx -= 1.0D;
        } else if (dx < -0.5D) {
            dx += 1.0D;
        }
        double dy = Mercator.y(latLng.latitude) - Mercator.y(camera.target.latitude);
        int x = (int) Math.round(map.viewWidth() / 2.0D + dx * world);
        int y = (int) Math.round(map.viewHeight() / 2.0D + dy * world);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double px, double py) {
        CameraPosition camera = map.getCameraPosition();
        double world = Mercator.worldSize(camera.zoom);
        double x = Mercator.x(camera.target.longitude) + (px - map.viewWidth() / 2.0D) / world;
        double y = Mercator.y(camera.target.latitude) + (py - map.viewHeight() / 2.0D) / world;
        x = x - Math.floor(x);
        return Mercator.toLatLng(x, y);
    }

    public VisibleRegion getVisibleRegion() {
        int w = map.viewWidth();
        int h = map.viewHeight();
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(w, 0);
        LatLng nearLeft = fromScreen(0, h);
        LatLng nearRight = fromScreen(w, h);
        LatLngBounds bounds = LatLngBounds.builder().include(farLeft).include(farRight)
                .include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
