/*
 * Fills the map's device list. For each DeviceBean it inflates item_map_device once and keeps its
 * three TextViews in a ViewHolder tag. On every bind it writes a prefixed mark, the nickname, and
 * a text that DateUtils.utc2ZoomTimeDiffer builds from updated_at. A mark of 0 or -1 falls back to
 * default_value, and so does an empty nickname. The adapter holds the caller's list by reference,
 * so changes to it show after notifyDataSetChanged.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

/**
 * Devices in the map's sliding list: mark, nickname and time since the last report; items are
 * DeviceBean.
 */
public class AdapterMapDevices extends BaseAdapter {

    private Context context;
    private ArrayList<DeviceBean> arrays;

    public AdapterMapDevices(Context context, ArrayList<DeviceBean> arrays) {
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
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot must stay false here, because an AdapterView attaches rows itself and
            // throws UnsupportedOperationException on addView.
            convertView = inflater.inflate(R.layout.item_map_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is written on every bind, in both branches, so a recycled row never keeps
        // text from the device it showed before.
        DeviceBean bean = arrays.get(position);
        // Both 0 and -1 mean no mark and show the default text.
        if (bean.mark == 0 || bean.mark == -1) {
            holder.tv_animal_id.setText("设备  " + context.getResources().getString(R.string.default_value));
        } else {
            // Example: mark 12 shows the fixed prefix, its two spaces, then 12.
            holder.tv_animal_id.setText("设备  " + bean.mark);
        }
        if (StringUtils.isEmpty(bean.nickname)) {
            holder.tv_name.setText(context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_name.setText(bean.nickname);
        }
        holder.tv_conn_time.setText(DateUtils.utc2ZoomTimeDiffer(bean.updated_at));
        return convertView;
    }

    public class ViewHolder {
        private final TextView tv_animal_id;
        private final TextView tv_name;
        private final TextView tv_conn_time;

        public ViewHolder(View view) {
            tv_animal_id = (TextView) view.findViewById(R.id.tv_animal_id);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_conn_time = (TextView) view.findViewById(R.id.tv_conn_time);
        }
    }
}
