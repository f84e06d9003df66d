// Stand-in for AMap's CameraPosition (a value class of the 3D map SDK): plain stand-in. The map
// camera: target, zoom, tilt and bearing, as AMap keeps and hands out.
package com.amap.api.maps.model;

/**
 * Unlike AMap's CameraPosition, this stub has no Builder and no fromLatLngZoom factory, so camera
 * positions come only from this four-value constructor.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return (target == null ? other.target == null : target.equals(other.target))
                && Float.floatToIntBits(zoom) == Float.floatToIntBits(other.zoom)
                && Float.floatToIntBits(tilt) == Float.floatToIntBits(other.tilt)
                && Float.floatToIntBits(bearing) == Float.floatToIntBits(other.bearing);
    }

    @Override
    public int hashCode() {
        int h = target == null ? 0 : target.hashCode();
        h = 31 * h + Float.floatToIntBits(zoom);
        h = 31 * h + Float.floatToIntBits(tilt);
        return 31 * h + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString() {
        return "target:" + target + ",zoom:" + zoom + ",tilt:" + tilt + ",bearing:" + bearing;
    }
}
