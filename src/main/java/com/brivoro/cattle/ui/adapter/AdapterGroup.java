/*
 * Feeds a list of groups to an AdapterView: each row inflates item_group and shows the bean's
 * room_name and its count as text. Rows are recycled through a ViewHolder kept as the row's tag,
 * so findViewById runs only once per inflated row. The adapter keeps a reference to the caller's
 * list and reads it on every call, so a caller that changes that list must call
 * notifyDataSetChanged for the rows to follow.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;

/**
 * One row per group: its name and device count.
 */
public class AdapterGroup extends BaseAdapter {

    /**
     * Used only to get the layout inflater for new rows.
     */
    private Context context;
    private ArrayList<GroupBean> arrays;

    public AdapterGroup(Context context, ArrayList<GroupBean> arrays) {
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
        // The position stands in as the row's id, so ids shift when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot false the parent's layout params are applied, but the row is not
            // added yet; the AdapterView adds it itself.
            convertView = inflater.inflate(R.layout.item_group, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupBean groupBean = arrays.get(position);
        holder.tv_group_name.setText(groupBean.room_name);
        holder.tv_device_count.setText(groupBean.count + "");
        return convertView;
    }

    public class ViewHolder {
        private final TextView tv_group_name;
        private final TextView tv_device_count;

        public ViewHolder(View view) {
            tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
            tv_device_count = (TextView) view.findViewById(R.id.tv_device_count);
        }
    }
}
