// Stand-in for AMap's MyLocationStyle (how the 3D map SDK shows the user's own position): plain
// stand-in that keeps the type given.
package com.amap.api.maps.model;

public final class MyLocationStyle {

    private int myLocationType = 4;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }
}
