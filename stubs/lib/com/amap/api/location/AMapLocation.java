// Stand-in for AMap's AMapLocation (a position fix from the AMap location SDK): plain stand-in. Like
// the SDK's class it is an android.location.Location (accuracy and time come from the fix the
// LocationManager gave, latitude and longitude are that WGS-84 fix in GCJ-02, as the SDK answers),
// plus an error code (0 = success) and the address texts, which stay empty here: this stand-in
// looks no address up.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String address = "";
    private String city = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
        double[] gcj = Gcj02.fromWgs84(location.getLatitude(), location.getLongitude());
        setLatitude(gcj[0]);
        setLongitude(gcj[1]);
    }

    public int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }
}
