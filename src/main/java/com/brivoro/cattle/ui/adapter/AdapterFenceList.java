/*
 * ListView adapter over the caller's list of FenceBean, which it keeps by reference and reads on
 * each call. getView reuses recycled rows through a ViewHolder tag and maps each fence's fields to
 * text. An empty name shows a placeholder, the shape comes from type, and the row also shows a
 * device count and an alert kind taken from msg_type.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

/**
 * One row per fence: name, shape (圆形 for a "Round" fence, else 多边形), device count and alert
 * type (离开警示 for msg_type 2, else 进入警示).
 */
public class AdapterFenceList extends BaseAdapter {

    private Context context;
    private ArrayList<FenceBean> arrays;

    public AdapterFenceList(Context context, ArrayList<FenceBean> arrays) {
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
            convertView = inflater.inflate(R.layout.item_fence_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FenceBean fence = arrays.get(position);
        // A name that StringUtils counts as empty shows the default_value string.
        if (StringUtils.isEmpty(fence.area_name)) {
            holder.tv_fence_name.setText(context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_fence_name.setText(fence.area_name);
        }
        // "Round".equals keeps a null type from throwing; null and any other value count as a
        // polygon.
        holder.tv_fence_shape.setText("Round".equals(fence.type) ? "圆形" : "多边形");
        // As on the fence detail screen: the listed devices when known, else the server's total.
        int count = fence.devices_id.size() != 0 ? fence.devices_id.size() : fence.total_device;
        // Example: two ids in devices_id give "2台设备" whatever total_device holds, and an empty
        // list with total_device 7 gives "7台设备"; devices_id must not be null here.
        holder.tv_device_count.setText(count + "台设备");
        // Only msg_type 2 means leaving; 0, 1 or any other value shows the entering alert.
        holder.tv_fence_type.setText(fence.msg_type == 2 ? "离开警示" : "进入警示");
        return convertView;
    }

    /**
     * Caches the four row views, found once when the row is inflated.
     */
    public class ViewHolder {
        private final TextView tv_fence_name;
        private final TextView tv_fence_shape;
        private final TextView tv_device_count;
        private final TextView tv_fence_type;

        public ViewHolder(View view) {
            tv_fence_name = (TextView) view.findViewById(R.id.tv_fence_name);
            tv_fence_shape = (TextView) view.findViewById(R.id.tv_fence_shape);
            tv_device_count = (TextView) view.findViewById(R.id.tv_device_count);
            tv_fence_type = (TextView) view.findViewById(R.id.tv_fence_type);
        }
    }
}
