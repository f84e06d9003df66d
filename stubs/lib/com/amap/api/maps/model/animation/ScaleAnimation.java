// Stand-in for AMap's marker ScaleAnimation (run by the 3D map SDK's renderer): plain stand-in. The
// marker's icon is not drawn here, so the run only keeps time and calls the listener.
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class ScaleAnimation extends Animation {

    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;

    public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    void apply(Marker marker, LatLng from, float fraction) {
        // Nothing on the marker to change: the stand-in keeps no drawn scale.
    }
}
