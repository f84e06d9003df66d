// Stand-in for Tencent's location SDK TencentLocationRequest (a device; the SDK is native code,
// not served): the update interval TencentLocationManager passes to android.location.LocationManager.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    private long interval = 10000L;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
