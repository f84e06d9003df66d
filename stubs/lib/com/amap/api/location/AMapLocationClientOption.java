// Stand-in for AMap's AMapLocationClientOption (the AMap location SDK's settings): plain stand-in
// that keeps the mode and interval AMapLocationClient follows.
package com.amap.api.location;

public class AMapLocationClientOption {

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    AMapLocationClientOption copy() {
        AMapLocationClientOption c = new AMapLocationClientOption();
        c.locationMode = locationMode;
        c.interval = interval;
        return c;
    }

    /** Hight_Accuracy: satellites and network; Battery_Saving: network only; Device_Sensors: satellites only. */
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }
}
