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
 * Drop-down list of groups: one row per group with its name; items are GroupBean.
 */
public class AdapterListGroup extends BaseAdapter {

    private Context context;
    private ArrayList<GroupBean> arrays;

    public AdapterListGroup(Context context, ArrayList<GroupBean> arrays) {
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
        tv_text.setText(arrays.get(position).room_name);
        return convertView;
    }
}
