/*
 * Lists a track split into days. Each item is one day's GPSBean list, and its row shows a date and
 * how many points that day holds. The date is built by DateUtils.utc2ZoomTimeYearDate from the
 * first record's timestamp. Rows are recycled through a ViewHolder tag, and the outer list is the
 * caller's and is read on every call.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.GPSBean;
import com.brivoro.cattle.utils.DateUtils;

import java.util.ArrayList;

/**
 * Days of track to pick from: each item is one day's records (ArrayList<GPSBean>), shown as the
 * day of its first record and the number of points.
 */
public class AdapterTrackersDate extends BaseAdapter {

    private Context context;
    private ArrayList<ArrayList<GPSBean>> arrays;

    public AdapterTrackersDate(Context context, ArrayList<ArrayList<GPSBean>> arrays) {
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
            convertView = inflater.inflate(R.layout.item_trackers_date, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ArrayList<GPSBean> day = arrays.get(position);
        // An empty day has no first record to date, so it shows default_value instead of calling
        // get(0), which would throw on an empty list.
        if (day.size() > 0) {
            holder.tv_date.setText(DateUtils.utc2ZoomTimeYearDate(day.get(0).timestamp));
        } else {
            holder.tv_date.setText(context.getResources().getString(R.string.default_value));
        }
        // The count is the raw list size followed by a fixed unit suffix. Example: a day with 37
        // records shows 37 then the suffix, and an empty day shows 0.
        holder.tv_count.setText(day.size() + "个点");
        return convertView;
    }

    public class ViewHolder {
        private final TextView tv_date;
        private final TextView tv_count;

        public ViewHolder(View view) {
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_count = (TextView) view.findViewById(R.id.tv_count);
        }
    }
}
