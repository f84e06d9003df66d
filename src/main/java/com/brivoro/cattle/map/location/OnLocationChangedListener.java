package com.brivoro.cattle.map.location;

import android.location.LocationListener;

import com.amap.api.location.AMapLocation;

/**
 * One listener for both sources a screen mixes: the system LocationManager (the LocationListener
 * methods) and AMap location (onLocationChanged(AMapLocation)), plus accuracy changes.
 */
public interface OnLocationChangedListener extends LocationListener {

    void onLocationChanged(AMapLocation location);

    void onAccChanged(float acc);
}
