/*
 * Displays DeviceBean records read-only, using the same item_animal_device layout as the
 * device-picking list but with the checkbox removed. Each row shows the device mark, time since
 * last update, distance from the phone's location and nickname. The adapter has no selection
 * state, callbacks or click handling. Rows are recycled through a ViewHolder cached in the view
 * tag.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

public class AdapterDeviceGroup extends BaseAdapter {
    private Context context;
    private ArrayList<DeviceBean> arrays;

    public AdapterDeviceGroup(Context context, ArrayList<DeviceBean> arrays) {
        this.context = context;
        this.arrays = arrays;
    }

    public int getCount() {
        return arrays.size();
    }

    public Object getItem(int i) {
        return arrays.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds the bean at this position into a reused or newly inflated row. The holder saves a
     * findViewById pass on each reuse.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_animal_device, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final DeviceBean bioBean = arrays.get(position);
        // The marks 0 and -1 show the default-value text. Any other mark, such as 42, shows as "设备
        // 42".
        if (bioBean.mark == 0 || bioBean.mark == -1) {
            holder.tv_animal_id.setText("设备  " + context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_animal_id.setText("设备  " + bioBean.mark);
        }
        String lastConnectTime = DateUtils.utc2ZoomTimeDiffer(bioBean.updated_at);
        holder.tv_conn_time.setText(lastConnectTime);

        // Distance is computed only when neither coordinate is -1 or 200 and the phone has a
        // location. A 200 in either coordinate, such as (30, 200), shows the default text. A null
        // phone location leaves the view unchanged.
        if (bioBean.latitude != -1 && bioBean.longitude != -1) {//默认坐标
            if (bioBean.latitude != 200 && bioBean.longitude != 200) {//接受异常
                LeaLocation leaLocation = LeaAnder.instance().leaLocation;
                if (leaLocation != null) {//手机定位未开启，返回空
                    LatLng latLng1 = new LatLng(leaLocation.lat, leaLocation.lng);
                    LatLng latLng2 = new LatLng(bioBean.latitude, bioBean.longitude);
                    double distance = MapUtils.distance(latLng1, latLng2);
                    holder.tv_distance.setText(StringUtils.formatScaleUnit(distance));
                }
            } else {
                holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
            }
        } else {
            holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
        }

        // The shared layout includes a checkbox. This list has no selection, so GONE removes the
        // box from layout instead of leaving an empty gap.
        holder.cb_select
                .setVisibility(View.GONE);
        // An empty nickname shows the default-value string instead.
        if (StringUtils.isEmpty(bioBean.nickname)) {
            holder.tv_name.setText(context.getResources().getText(R.string.default_value));
        } else {
            holder.tv_name.setText(bioBean.nickname);
        }

        return view;
    }

    /**
     * Holds the layout's views. No battery icon is looked up, since this list does not set one.
     */
    public class ViewHolder {
        public final RelativeLayout rl_bg;

        public final TextView tv_animal_id;  //牛耳标
        public final ImageView img_conn_status;  //设备通讯状态
        public final TextView tv_conn_status;  //设备通讯状态
        public final TextView tv_conn_time;  //距离当前时间（最后一次通讯）
        public final TextView tv_distance;  //距离当前位置
        public final CheckBox cb_select;
        public final TextView tv_name;  //行查昵称
        public final TextView tv_name_tips;  //行查昵称


        /**
         * Runs each findViewById once per inflated row and tags the row with this holder.
         */
        public ViewHolder(View view) {
            rl_bg = (RelativeLayout) view.findViewById(R.id.rl_bg);
            tv_name_tips = (TextView) view.findViewById(R.id.tv_name_tips);
            tv_animal_id = (TextView) view.findViewById(R.id.tv_animal_id);
            tv_conn_status = (TextView) view.findViewById(R.id.tv_conn_status);
            tv_conn_time = (TextView) view.findViewById(R.id.tv_conn_time);
            tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            cb_select = (CheckBox) view.findViewById(R.id.cb_select);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            img_conn_status = (ImageView) view.findViewById(R.id.img_conn_status);
            view.setTag(this);
        }

    }


}
