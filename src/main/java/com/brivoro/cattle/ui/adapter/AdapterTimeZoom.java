/*
 * Lists the selectable time zones. Each row shows the bean's tip and an img_checked that is
 * visible only when the bean's value equals CamelApp.mInstance.getZoomValues(). That value is
 * fetched again on every bind, so after the app's zone changes, a notifyDataSetChanged is enough
 * to move the check mark. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.ZoomTimeBean;

import java.util.ArrayList;

/**
 * Time zones to pick from: each zone's tip, with a check mark on the zone the app uses now; items
 * are ZoomTimeBean.
 */
public class AdapterTimeZoom extends BaseAdapter {

    private Context context;
    private ArrayList<ZoomTimeBean> arrays;

    public AdapterTimeZoom(Context context, ArrayList<ZoomTimeBean> arrays) {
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
            convertView = inflater.inflate(R.layout.item_time_zoom, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ZoomTimeBean bean = arrays.get(position);
        holder.tv_zoom_tip.setText(bean.tip);
        // The null check on value comes first, and value is the receiver of equals, so a bean with
        // no value simply stays unchecked. Example: the one bean whose value equals the stored
        // value gets VISIBLE, and every other row gets INVISIBLE.
        boolean current = bean.value != null && bean.value.equals(CamelApp.mInstance.getZoomValues());
        // INVISIBLE rather than GONE keeps the image's space in the row's layout whether or not
        // the row is checked.
        holder.img_checked.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public class ViewHolder {
        private final TextView tv_zoom_tip;
        private final ImageView img_checked;

        public ViewHolder(View view) {
            tv_zoom_tip = (TextView) view.findViewById(R.id.tv_zoom_tip);
            img_checked = (ImageView) view.findViewById(R.id.img_checked);
        }
    }
}
