// Stand-in for AMap's AMapLocationClient (the AMap location SDK, a device with native code): hands
// on to android.location.LocationManager. startLocation asks the GPS and/or network provider (as
// the mode says) for updates at the option's interval, first passes on the newest last-known fix,
// and turns each android Location into an AMapLocation for the listener, on the main looper.
// Without location permission the listener gets one AMapLocation with error code 12.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option.copy();
        if (started) {
            startLocation();
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopUpdates();
        started = true;
        if (locationManager == null) {
            fail("no location service");
            return;
        }
        List<String> providers = providers();
        try {
            Location newest = null;
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0f,
                        deviceListener, Looper.getMainLooper());
            }
            if (newest != null) {
                final AMapLocation first = new AMapLocation(newest);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(first);
                    }
                });
            }
        } catch (SecurityException e) {
            fail("no location permission");
        }
    }

    public void stopLocation() {
        stopUpdates();
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private List<String> providers() {
        List<String> wanted = new ArrayList<String>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> present = locationManager.getAllProviders();
        List<String> result = new ArrayList<String>();
        for (String p : wanted) {
            if (present == null || present.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }

    private void stopUpdates() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(deviceListener);
            } catch (SecurityException e) {
                // nothing was registered
            }
        }
    }

    /**
     * Every failure, a missing location service as well as a missing permission, reaches the
     * listener with the permission error code 12 in this stub, while the SDK gives code 12 only
     * for a missing location permission.
     */
    private void fail(String info) {
        final AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        failed.setErrorInfo(info);
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(failed);
            }
        });
    }

    // Runs on the main looper.
    private void deliver(AMapLocation location) {
        if (!started) {
            return;
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
