package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;

/**
 * Drop-down list of setting choices: one row per string; items are the strings.
 */
public class AdapterSetChoice extends BaseAdapter {

    private Context context;
    private String[] arrays;

    public AdapterSetChoice(Context context, String[] arrays) {
        this.context = context;
        this.arrays = arrays;
    }

    @Override
    public int getCount() {
        return arrays.length;
    }

    @Override
    public Object getItem(int position) {
        return arrays[position];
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
        tv_text.setText(arrays[position]);
        return convertView;
    }
}
