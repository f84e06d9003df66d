/*
 * ListView adapter over the caller's list of GroupBean, which it keeps by reference and reads on
 * every call. getView reuses recycled rows through a ViewHolder tag and shows each group's room
 * name, count and check mark. The adapter only reads the checked flags, so the screen must set
 * them and call notifyDataSetChanged for the mark to move.
 */
package com.brivoro.cattle.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;

/**
 * Groups a device can be moved to: name, device count, and a check mark on the group whose
 * checked flag is set (the screen sets the flags).
 */
public class AdapterDistributeDevice extends BaseAdapter {

    private Activity activity;
    private ArrayList<GroupBean> arrays;

    public AdapterDistributeDevice(Activity activity, ArrayList<GroupBean> arrays) {
        this.activity = activity;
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
        // Ids are positions, not group ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent supplies the layout params, but the row is not attached to it; the list
            // attaches the row itself.
            convertView = inflater.inflate(R.layout.item_distribute_group, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupBean groupBean = arrays.get(position);
        holder.tv_group_name.setText(groupBean.room_name);
        // The count is turned into text here, because a bare int passed to setText would be taken
        // as a resource id.
        holder.tv_device_count.setText(groupBean.count + "");
        // INVISIBLE keeps the mark's space, so names line up whether checked or not.
        holder.img_checked.setVisibility(groupBean.checked ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Holds the three views found once per inflated row, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        private final TextView tv_group_name;
        private final TextView tv_device_count;
        private final ImageView img_checked;

        public ViewHolder(View view) {
            tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
            tv_device_count = (TextView) view.findViewById(R.id.tv_device_count);
            img_checked = (ImageView) view.findViewById(R.id.img_checked);
        }
    }
}
