package com.brivoro.cattle.utils;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Centre of a fence outline, where its name is drawn.
 */
public class AmapCenterUtils {

    /**
     * Centre of gravity of the polygon through points (area-weighted centroid on the lat/lng
     * plane); the mean of the points when the outline has no area (fewer than three points or all
     * on a line); null for an empty list.
     */
    public static LatLng getCenterOfGravityPoint(ArrayList<LatLng> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        int n = points.size();
        // measured from the first point, which keeps the products small and exact enough
        double lat0 = points.get(0).latitude;
        double lng0 = points.get(0).longitude;
        double area = 0;
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < n; i++) {
            LatLng p = points.get(i);
            LatLng q = points.get((i + 1) % n);
            double px = p.longitude - lng0;
            double py = p.latitude - lat0;
            double qx = q.longitude - lng0;
            double qy = q.latitude - lat0;
            double cross = px * qy - qx * py;
            area += cross;
            cx += (px + qx) * cross;
            cy += (py + qy) * cross;
        }
        area /= 2.0;
        if (Math.abs(area) < 1e-18) {
            double lat = 0;
            double lng = 0;
            for (LatLng p : points) {
                lat += p.latitude;
                lng += p.longitude;
            }
            return new LatLng(lat / n, lng / n);
        }
        return new LatLng(lat0 + cy / (6.0 * area), lng0 + cx / (6.0 * area));
    }
}
