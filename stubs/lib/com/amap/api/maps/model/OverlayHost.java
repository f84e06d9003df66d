// Stand-in internal, not part of AMap's API: how the overlays of this stand-in (Marker, Polyline,
// Polygon, Circle, Text, NavigateArrow, TileOverlay) reach the AMap stand-in that keeps them.
package com.amap.api.maps.model;

public interface OverlayHost {

    void removeOverlay(Object overlay);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);

    LatLng fromScreenLocation(int x, int y);
}
