// Stand-in for AMap's AMapUtils (the 3D map SDK's geometry helpers): computes for real.
// calculateLineDistance is the great-circle (haversine) distance in metres; calculateArea is the
// area in square metres of the polygon the points enclose, on a sphere.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class AMapUtils {

    private static final double EARTH_RADIUS = 6371008.8D;

    private AMapUtils() {
    }

    public static float calculateLineDistance(LatLng start, LatLng end) {
        if (start == null || end == null) {
            return 0f;
        }
        double lat1 = Math.toRadians(start.latitude);
        double lat2 = Math.toRadians(end.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(end.longitude - start.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (float) (EARTH_RADIUS * c);
    }

    public static float calculateArea(List<LatLng> points) {
        if (points == null || points.size() < 3) {
            return 0f;
        }
        // Sum over the edges of (lng2 - lng1) * (2 + sin lat1 + sin lat2), times R^2 / 2: the
        // area on a sphere between each edge and the pole, which cancels outside the polygon.
        double total = 0;
        int n = points.size();
        for (int i = 0; i < n; i++) {
            LatLng p1 = points.get(i);
            LatLng p2 = points.get((i + 1) % n);
            double dLng = Math.toRadians(p2.longitude - p1.longitude);
            if (dLng > Math.PI) {
                dLng -= 2 * Math.PI;
            } else if (dLng < -Math.PI) {
                dLng += 2 * Math.PI;
            }
            total += dLng * (2 + Math.sin(Math.toRadians(p1.latitude)) + Math.sin(Math.toRadians(p2.latitude)));
        }
        return (float) Math.abs(total * EARTH_RADIUS * EARTH_RADIUS / 2.0D);
    }
}
