// Stand-in for Tencent's location SDK TencentLocation (a device fix; the SDK is native code, not
// served): one position handed on from android.location.LocationManager by TencentLocationManager.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    String getAddress();

    String getProvider();

    float getAccuracy();

    String getCity();
}
