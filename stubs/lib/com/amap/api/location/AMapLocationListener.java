// Stand-in for AMap's AMapLocationListener (the AMap location SDK's callback): plain stand-in, the
// callback AMapLocationClient calls on the main looper with each fix.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
