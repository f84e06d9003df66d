// Stand-in for Tencent's location SDK TencentLocationUtils (the SDK is native code, not served):
// the great-circle distance in metres, computed by android.location.Location.
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocationUtils {

    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }
}
