// Stand-in internal (package-private, not part of AMap's API): computes for real the Web-Mercator
// pixel coordinates that this stand-in's camera, Projection and CameraUpdate share. At zoom z the
// world is 256 * 2^z pixels wide; bearing and tilt are not applied.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

final class Mercator {

    static final double TILE = 256.0D;
    static final double EARTH_RADIUS = 6378137.0D;
    private static final double MAX_LAT = 85.05112878D;

    private Mercator() {
    }

    static double worldSize(double zoom) {
        return TILE * Math.pow(2.0D, zoom);
    }

    /** x in [0, 1) of the world width. */
    static double x(double longitude) {
        return (longitude + 180.0D) / 360.0D;
    }

    /** y in (0, 1) of the world height, 0 at the north edge. */
    static double y(double latitude) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5D - Math.log((1.0D + sin) / (1.0D - sin)) / (4.0D * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0D - 180.0D;
    }

    static double latitude(double y) {
        double n = Math.PI * (1.0D - 2.0D * y);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(latitude(Math.max(0.0D, Math.min(1.0D, y))), longitude(x));
    }

    /** Ground metres per screen pixel at this latitude and zoom. */
    static double metersPerPixel(double latitude, double zoom) {
        return Math.cos(Math.toRadians(latitude)) * 2.0D * Math.PI * EARTH_RADIUS / worldSize(zoom);
    }
}
