// Stand-in for AMap's marker TranslateAnimation (run by the 3D map SDK's renderer): plain stand-in
// that moves the marker from where it is toward the target as the interpolated progress says (an
// interpolator that ends at 0 brings it back to where it started).
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class TranslateAnimation extends Animation {

    private final LatLng target;

    public TranslateAnimation(LatLng target) {
        this.target = target;
    }

    @Override
    void apply(Marker marker, LatLng from, float fraction) {
        if (from == null || target == null) {
            return;
        }
        marker.setPosition(new LatLng(from.latitude + (target.latitude - from.latitude) * fraction,
                from.longitude + (target.longitude - from.longitude) * fraction));
    }
}
