package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;

import java.util.ArrayList;

/**
 * Devices to pick a track from: one row per device with its mark; items are DeviceBean.
 */
public class AdapterTrackersDevice extends BaseAdapter {

    private Context context;
    private ArrayList<DeviceBean> arrays;

    public AdapterTrackersDevice(Context context, ArrayList<DeviceBean> arrays) {
        this.context = context;
        this.arrays = arrays;
    }

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public Object getItem(int position) {
        return arrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_text;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_pop_text, parent, false);
            tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            convertView.setTag(tv_text);
        } else {
            tv_text = (TextView) convertView.getTag();
        }
        int mark = arrays.get(position).mark;
        // Both 0 and -1 mean no mark and show the default text.
        tv_text.setText(mark == 0 || mark == -1 ? context.getResources().getString(R.string.default_value) : mark + "");
        return convertView;
    }
}
