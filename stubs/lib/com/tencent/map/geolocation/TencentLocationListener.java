// Stand-in for Tencent's location SDK TencentLocationListener (a device; the SDK is native code,
// not served): receives the fixes and provider status that TencentLocationManager hands on.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
