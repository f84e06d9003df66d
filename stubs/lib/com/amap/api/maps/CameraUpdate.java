// Stand-in for AMap's CameraUpdate (a camera move for the 3D map SDK): plain stand-in. It holds the
// move CameraUpdateFactory made and works out the new CameraPosition from the current one and the
// map view's size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Holds one camera move as a kind code plus only the fields that kind uses, filled by the
 * package-level factory methods. apply builds the new CameraPosition from the current camera and
 * the view size in pixels, keeping tilt and bearing. It leaves zoom limits to its caller.
 */
public final class CameraUpdate {

    static final int NEW_CAMERA_POSITION = 0;
    static final int NEW_LATLNG = 1;
    static final int NEW_LATLNG_ZOOM = 2;
    static final int NEW_LATLNG_BOUNDS = 3;
    static final int ZOOM_TO = 4;
    static final int ZOOM_OUT = 5;

    private final int kind;
    private CameraPosition cameraPosition;
    private LatLng latLng;
    private float zoom;
    private LatLngBounds bounds;
    private int padding;

    private CameraUpdate(int kind) {
        this.kind = kind;
    }

    static CameraUpdate cameraPosition(CameraPosition position) {
        CameraUpdate u = new CameraUpdate(NEW_CAMERA_POSITION);
        u.cameraPosition = position;
        return u;
    }

    static CameraUpdate latLng(LatLng latLng) {
        CameraUpdate u = new CameraUpdate(NEW_LATLNG);
        u.latLng = latLng;
        return u;
    }

    static CameraUpdate latLngZoom(LatLng latLng, float zoom) {
        CameraUpdate u = new CameraUpdate(NEW_LATLNG_ZOOM);
        u.latLng = latLng;
        u.zoom = zoom;
        return u;
    }

    static CameraUpdate latLngBounds(LatLngBounds bounds, int padding) {
        CameraUpdate u = new CameraUpdate(NEW_LATLNG_BOUNDS);
        u.bounds = bounds;
        u.padding = padding;
        return u;
    }

    static CameraUpdate zoomTo(float zoom) {
        CameraUpdate u = new CameraUpdate(ZOOM_TO);
        u.zoom = zoom;
        return u;
    }

    static CameraUpdate zoomOut() {
        return new CameraUpdate(ZOOM_OUT);
    }

    /** The camera after this move, before the map clamps the zoom. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        switch (kind) {
            case NEW_CAMERA_POSITION:
                return cameraPosition == null ? current : cameraPosition;
            case NEW_LATLNG:
                return latLng == null ? current
                        : new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            case NEW_LATLNG_ZOOM:
                return latLng == null ? current
                        : new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            case NEW_LATLNG_BOUNDS:
                return fitBounds(current, width, height);
            case ZOOM_TO:
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            case ZOOM_OUT:
                return new CameraPosition(current.target, current.zoom - 1.0f, current.tilt, current.bearing);
            default:
                return current;
        }
    }

    // The largest zoom at which the box fits inside the view less the padding on each side,
    // centred on the middle of the box in Mercator space.
    private CameraPosition fitBounds(CameraPosition current, int width, int height) {
        if (bounds == null || bounds.southwest == null || bounds.northeast == null) {
            return current;
        }
        double x1 = Mercator.x(bounds.southwest.longitude);
        double x2 = Mercator.x(bounds.northeast.longitude);
        double y1 = Mercator.y(bounds.northeast.latitude);
        double y2 = Mercator.y(bounds.southwest.latitude);
        LatLng center = Mercator.toLatLng((x1 + x2) / 2.0D, (y1 + y2) / 2.0D);
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        double dx = (x2 - x1) * Mercator.TILE;
        double dy = (y2 - y1) * Mercator.TILE;
        double zoom;
        if (dx <= 0 && dy <= 0) {
            zoom = Double.MAX_VALUE;
        } else {
            // Each axis gives the zoom at which the box's pixel span fits: a box 512 px wide at
            // zoom 0, in a 1024-px-wide view with no padding, gives log2(1024/512) = 1.
            double zx = dx > 0 ? Math.log(w / dx) / Math.log(2) : Double.MAX_VALUE;
            double zy = dy > 0 ? Math.log(h / dy) / Math.log(2) : Double.MAX_VALUE;
            zoom = Math.min(zx, zy);
        }
        return new CameraPosition(center, (float) Math.min(zoom, 1000.0D), current.tilt, current.bearing);
    }
}
