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

import com.amap.api.location.Gcj02;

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
}
