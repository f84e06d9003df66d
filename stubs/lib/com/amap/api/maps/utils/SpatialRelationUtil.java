// Stand-in for AMap's SpatialRelationUtil (the 3D map SDK's geometry helpers): computes for real.
// calShortestDistancePoint finds the point of a polyline nearest to a given point.
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class SpatialRelationUtil {

    private SpatialRelationUtil() {
    }

    /**
     * The point on the line through points nearest to point, with the index of the point that
     * starts the segment it lies on. Each segment is treated as straight in longitude/latitude
     * scaled by the cosine of the latitude; the nearest is chosen by great-circle distance.
     * Null for an empty list or a null point.
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        if (points == null || points.isEmpty() || point == null) {
            return null;
        }
        if (points.size() == 1) {
            return new Pair<Integer, LatLng>(0, points.get(0));
        }
        double cos = Math.cos(Math.toRadians(point.latitude));
        int bestIndex = 0;
        LatLng best = points.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size() - 1; i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            double ax = a.longitude * cos;
            double ay = a.latitude;
            double bx = b.longitude * cos;
            double by = b.latitude;
            double px = point.longitude * cos;
            double py = point.latitude;
            double dx = bx - ax;
            double dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
            t = Math.max(0, Math.min(1, t));
            LatLng foot = new LatLng(a.latitude + (b.latitude - a.latitude) * t,
                    a.longitude + (b.longitude - a.longitude) * t);
            double d = AMapUtils.calculateLineDistance(foot, point);
            if (d < bestDistance) {
                bestDistance = d;
                bestIndex = i;
                best = t == 0 ? a : foot;
            }
        }
        return new Pair<Integer, LatLng>(bestIndex, best);
    }
}
