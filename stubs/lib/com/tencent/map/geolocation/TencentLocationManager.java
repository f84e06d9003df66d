// Stand-in for Tencent's location SDK TencentLocationManager (a device; the SDK is native code,
// not served). Hands on to android.location.LocationManager: each listener gets GPS updates at the
// request's interval, delivered on the main looper, each android.location.Location turned into a
// TencentLocation. With coordinate type 1 (GCJ-02, as the app sets) the WGS-84 fix is shifted
// with the published GCJ-02 formula, outside China it is left as it is. The default request level
// carries no address, so getAddress and getCity are empty.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private static final int COORDINATE_TYPE_WGS84 = 0;
    private static final int COORDINATE_TYPE_GCJ02 = 1;

    private static TencentLocationManager instance;

    private final Context context;
    private int coordinateType = COORDINATE_TYPE_GCJ02;
    private final Map<TencentLocationListener, Transport> transports = new HashMap<TencentLocationListener, Transport>();

    private TencentLocationManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    public void setCoordinateType(int coordinateType) {
        this.coordinateType = coordinateType;
    }

    /**
     * Returns 0 when the updates are requested, 1 when the device cannot give GPS fixes (no
     * location service, no GPS provider or no permission).
     */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || listener == null) {
            return 1;
        }
        removeUpdates(listener);
        Transport transport = new Transport(listener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    transport, Looper.getMainLooper());
        } catch (SecurityException e) {
            return 1;
        } catch (IllegalArgumentException e) {
            return 1;
        }
        synchronized (transports) {
            transports.put(listener, transport);
        }
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Transport transport;
        synchronized (transports) {
            transport = transports.remove(listener);
        }
        if (transport == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(transport);
        }
    }

    private class Transport implements LocationListener {
        private final TencentLocationListener listener;

        Transport(TencentLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            if (coordinateType == COORDINATE_TYPE_GCJ02) {
                double[] gcj = Gcj02.fromWgs84(lat, lng);
                lat = gcj[0];
                lng = gcj[1];
            }
            listener.onLocationChanged(new Fix(lat, lng, location.getProvider(), location.getAccuracy()),
                    TencentLocation.ERROR_OK, "OK");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onStatusUpdate(provider, 1, "enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onStatusUpdate(provider, 0, "disabled");
        }
    }

    private static final class Fix implements TencentLocation {
        private final double latitude;
        private final double longitude;
        private final String provider;
        private final float accuracy;

        Fix(double latitude, double longitude, String provider, float accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.provider = provider == null ? "" : provider;
            this.accuracy = accuracy;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getAddress() {
            return "";
        }

        @Override
        public String getProvider() {
            return provider;
        }

        @Override
        public float getAccuracy() {
            return accuracy;
        }

        @Override
        public String getCity() {
            return "";
        }
    }

    /**
     * WGS-84 to GCJ-02 with the published formula (Krasovsky ellipsoid a = 6378245.0,
     * ee = 0.00669342162296594323).
     */
    private static final class Gcj02 {
        private static final double A = 6378245.0;
        private static final double EE = 0.00669342162296594323;

        static double[] fromWgs84(double lat, double lng) {
            if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
                return new double[]{lat, lng};
            }
            double dLat = transformLat(lng - 105.0, lat - 35.0);
            double dLng = transformLng(lng - 105.0, lat - 35.0);
            double radLat = lat / 180.0 * Math.PI;
            double magic = Math.sin(radLat);
            magic = 1 - EE * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
            dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
            return new double[]{lat + dLat, lng + dLng};
        }

        private static double transformLat(double x, double y) {
            double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
            ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
            ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
            return ret;
        }

        private static double transformLng(double x, double y) {
            double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
            ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
            ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
            ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
            return ret;
        }
    }
}
