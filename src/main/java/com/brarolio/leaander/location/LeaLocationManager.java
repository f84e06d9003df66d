/*
 * Wraps the Tencent location SDK as a shared singleton that requests updates every 30 minutes and
 * forwards qualifying fixes to one registered Handler. onLocationChanged turns each SDK fix into a
 * LeaLocation and posts it as a Message whose what is a LocationAction code. setLocationer should
 * run before fixes arrive so they have somewhere to go.
 */
package com.brarolio.leaander.location;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brarolio.leaander.utils.LeaLog;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;

public class LeaLocationManager implements TencentLocationListener {
    static LeaLocationManager instance;
    private Handler locationer;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between requested updates.
     */
    private final long interval = 30 * 60 * 1000L;
    /**
     * Minimum movement in metres, as logged below, before a later fix is sent.
     */
    final int DISTANCE = 20;
    /**
     * Last sent fix, or the first fix; the baseline each later fix is measured from.
     */
    LeaLocation preLocation = null;
    private TencentLocationManager mLocationManager;
    private Context context;

    public LeaLocationManager(Context context){
        this.context = context;
        try{
            mLocationManager = TencentLocationManager.getInstance(context);
            mLocationManager.setCoordinateType(1);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Lazily creates the single instance; only the first caller's context is kept.
     */
    public static LeaLocationManager instance(Context context){
        if(instance == null){
            instance = new LeaLocationManager(context);
        }
        return instance;
    }

    public void setLocationer(Handler locationer){
        this.locationer = locationer;
    }

    public Handler getLocationer() {
        return locationer;
    }

    public void startLocation(){
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setInterval(interval);
        mLocationManager.requestLocationUpdates(request,this);
    }

    public void stopLocation(){
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        final int what;
        boolean isUpload;

        LeaLocation leaLocation = new LeaLocation();
        isUpload = false;

        if(error == TencentLocation.ERROR_OK){
            leaLocation.lat = location.getLatitude();
            leaLocation.lng = location.getLongitude();
            leaLocation.address = location.getAddress();
            leaLocation.provider = location.getProvider();
            leaLocation.accuracy = location.getAccuracy();
            leaLocation.cityName = location.getCity();

            what = LocationAction.LocationSuccess;

            // The first successful fix always becomes the baseline and is marked for sending,
            // though it reaches a handler only if one is set.
            if(preLocation == null){
                preLocation = leaLocation;
                isUpload = true;
            }else{
                if(locationer != null){
                    double distance = TencentLocationUtils.distanceBetween(preLocation.lat,preLocation.lng,leaLocation.lat,leaLocation.lng);

                    LeaLog.i("LEAANDER_DRIVE_LOCATION","position moving :" + distance + "m");

                    // only report when moved far enough from the last reported position
                    if(distance >= DISTANCE){
                        // The baseline moves only when a fix is sent, so small steps add up: fixes
                        // 15 m and then 25 m from it send only the second.
                        preLocation = leaLocation;
                        isUpload = true;
                    }
                }
            }
        }
        else{
            // isUpload stays false on this path, so failed fixes are not posted to the handler.
            what = LocationAction.LocationFailed;
        }

        if(locationer != null && isUpload){
            Message msg = new Message();
            msg.what = what;
            msg.obj = leaLocation;
            // sendMessage queues the fix for the Handler's own thread, where its handleMessage
            // receives it.
            locationer.sendMessage(msg);
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
        LeaLocation leaLocation = new LeaLocation();
    }


}
