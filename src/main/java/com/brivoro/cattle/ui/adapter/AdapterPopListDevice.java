package com.brivoro.cattle.ui.adapter;

import android.content.Context;

import com.brivoro.cattle.entity.DeviceBean;

import java.util.ArrayList;

/**
 * Drop-down list of devices: one row per device with its mark; items are DeviceBean.
 */
public class AdapterPopListDevice extends AdapterTrackersDevice {

    public AdapterPopListDevice(Context context, ArrayList<DeviceBean> arrays) {
        super(context, arrays);
    }

    @Override
    protected String textOf(DeviceBean device) {
        return "设备  " + super.textOf(device);
    }
}
