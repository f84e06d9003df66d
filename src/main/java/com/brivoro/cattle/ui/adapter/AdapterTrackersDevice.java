package com.brivoro.cattle.ui.adapter;

import android.content.Context;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;

import java.util.ArrayList;

/**
 * Devices to pick a track from: one row per device with its mark; items are DeviceBean.
 */
public class AdapterTrackersDevice extends AdapterPopText<DeviceBean> {

    public AdapterTrackersDevice(Context context, ArrayList<DeviceBean> arrays) {
        super(context, arrays);
    }

    @Override
    protected String textOf(DeviceBean device) {
        // Both 0 and -1 mean no mark and show the default text.
        return device.mark == 0 || device.mark == -1 ? context.getResources().getString(R.string.default_value) : device.mark + "";
    }
}
