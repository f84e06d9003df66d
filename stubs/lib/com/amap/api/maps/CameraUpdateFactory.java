// Stand-in for AMap's CameraUpdateFactory (camera moves for the 3D map SDK): plain stand-in that
// makes the CameraUpdate for each kind of move the app asks for.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return CameraUpdate.cameraPosition(cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return CameraUpdate.latLng(latLng);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.latLngZoom(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.latLngBounds(bounds, padding);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return CameraUpdate.zoomTo(zoom);
    }

    public static CameraUpdate zoomOut() {
        return CameraUpdate.zoomOut();
    }
}
