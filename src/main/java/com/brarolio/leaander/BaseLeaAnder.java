/*
 * Handler base that starts location updates on construction and keeps the latest successful fix in
 * leaLocation. The shared LeaLocationManager posts messages to it, and handleMessage stores only
 * LocationSuccess payloads.
 */
package com.brarolio.leaander;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brarolio.leaander.location.LeaLocation;
import com.brarolio.leaander.location.LeaLocationManager;
import com.brarolio.leaander.location.LocationAction;

public class BaseLeaAnder extends Handler{
    protected String name = "";
    protected String remark = "";
    public LeaLocation leaLocation = new LeaLocation();

    protected Context context;
    protected LeaLocationManager leaLocationManager;

    public BaseLeaAnder(Context context){
        this.context = context;
        leaLocationManager = LeaLocationManager.instance(context);
        getLocation();
    }

    void getLocation(){
        if(leaLocationManager != null){
            // The manager is a process-wide singleton with a single locationer slot, so the most
            // recently constructed instance is the one that receives updates.
            leaLocationManager.setLocationer(this);
            leaLocationManager.startLocation();
        }
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what){
            case LocationAction.LocationSuccess:
                leaLocation = (LeaLocation) msg.obj;
                break;

            default:
                break;
        }
    }
}
