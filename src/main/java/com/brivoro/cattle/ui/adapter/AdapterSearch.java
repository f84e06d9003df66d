/*
 * Lists the devices matched by a search. Each row shows the mark and the nickname, both run
 * through ViewUtils.highLightGreen with the current targetText. setTargetText stores the query and
 * calls notifyDataSetChanged, so every visible row is bound again with the new text. The list is
 * the caller's and is read on each call. An empty nickname shows default_value without
 * highlighting.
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
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Devices found by a search: mark and nickname, with the searched text shown in green in both;
 * items are DeviceBean.
 */
public class AdapterSearch extends BaseAdapter {

    private Context context;
    private ArrayList<DeviceBean> arrays;
    /**
     * Initialised so getView has a non-null query until setTargetText is first called.
     */
    private String targetText = "";

    public AdapterSearch(Context context, ArrayList<DeviceBean> arrays) {
        this.context = context;
        this.arrays = arrays;
    }

    /**
     * The text to highlight; the rows are redrawn with it.
     */
    public void setTargetText(String targetText) {
        this.targetText = targetText;
        notifyDataSetChanged();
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
            convertView = inflater.inflate(R.layout.item_search_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceBean bean = arrays.get(position);
        // The mark is turned into a string by concatenation so it can be highlighted; unlike the
        // map list, marks of 0 and -1 are shown as they are here.
        holder.tv_mark.setText(ViewUtils.highLightGreen(bean.mark + "", targetText, context));
        if (StringUtils.isEmpty(bean.nickname)) {
            holder.tv_name.setText(context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_name.setText(ViewUtils.highLightGreen(bean.nickname, targetText, context));
        }
        return convertView;
    }

    public class ViewHolder {
        private final TextView tv_mark;
        private final TextView tv_name;

        public ViewHolder(View view) {
            tv_mark = (TextView) view.findViewById(R.id.tv_mark);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
