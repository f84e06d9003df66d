/*
 * Renders DeviceBean records as item_animal_device_new rows with the device mark, time since last
 * update, distance from the phone, nickname and battery icon. getView reuses recycled rows through
 * a ViewHolder cached in the view tag. It reads the phone's position from the LeaAnder singleton
 * to work out the distance. The adapter keeps no selection state and only reads the list it was
 * given.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.VoltageUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

public class AdapterDevice extends BaseAdapter {
    private Context context;
    private ArrayList<DeviceBean> datas;

    public AdapterDevice(Context context, ArrayList<DeviceBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_animal_device_new, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceBean deviceBean = datas.get(position);
        // Both 0 and -1 mean there is no mark, and the default-value string is shown after the
        // prefix. Any other value, such as 7, shows as "设备  7".
        if (deviceBean.mark == 0 || deviceBean.mark == -1) {
            holder.tv_animal_id.setText("设备  " + context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_animal_id.setText("设备  " + deviceBean.mark);
        }
        // DateUtils turns the UTC update time into relative-time text.
        String lastConnectTime = DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at);
        holder.tv_conn_time.setText(lastConnectTime);

        // A -1 or 200 in either coordinate leads to the default text, so latitude 30 with
        // longitude 200 fails the inner test. Distance is computed only when both coordinates pass
        // and the phone has a location. With no phone location, the distance view is left as it
        // is.
        if (deviceBean.latitude != -1 && deviceBean.longitude != -1) {//默认坐标
            if (deviceBean.latitude != 200 && deviceBean.longitude != 200) {//接受异常
                LeaLocation leaLocation = LeaAnder.instance().leaLocation;
                if (leaLocation != null) {//手机定位未开启，返回空
                    LatLng latLng1 = new LatLng(leaLocation.lat, leaLocation.lng);
                    LatLng latLng2 = new LatLng(deviceBean.latitude, deviceBean.longitude);
                    // MapUtils.distance gives the gap between phone and device, and
                    // formatScaleUnit turns it into display text.
                    double distance = MapUtils.distance(latLng1, latLng2);
                    holder.tv_distance.setText(StringUtils.formatScaleUnit(distance));
                }
            } else {
                holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
            }

        } else {
            holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
        }

        // A missing nickname shows a placeholder in a lighter grey so that it reads differently
        // from a real name.
        if (!StringUtils.isEmpty(deviceBean.nickname)) {
            holder.tv_name.setText(deviceBean.nickname);
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_black_3c));
        } else {
            holder.tv_name.setText("无昵称");
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_gray_cc));
        }

        // VoltageUtils maps the battery voltage to a drawable id.
        holder.img_battery.setImageResource(VoltageUtils.getVoltageResId(deviceBean.battery_voltage));
        // The id line turns red when the status view's trimmed text equals the abnormal label.
        // This method writes nothing to that view, so the test sees whatever text it already
        // holds.
        if (((holder.tv_conn_status.getText().toString().trim()).equals("异常"))) {
            holder.tv_animal_id.setTextColor(context.getResources().getColor(R.color.red_device_tips));
        } else {
            holder.tv_animal_id.setTextColor(context.getResources().getColor(R.color.text_black_4a));
        }
        return convertView;
    }

    public class ViewHolder {

        public final TextView tv_animal_id;  //牛耳标
        public final ImageView img_conn_status;  //设备通讯状态
        public final TextView tv_conn_status;  //设备通讯状态
        public final TextView tv_conn_time;  //距离当前时间（最后一次通讯）
        public final TextView tv_distance;  //距离当前位置
        public final TextView tv_name_tips;  //昵称
        public final TextView tv_name;  //昵称
        public final ImageView img_battery;  //电池状态


        /**
         * Looks up each row view once and tags the row with this holder. The setTag in getView
         * stores the same object again.
         */
        public ViewHolder(View view) {
            tv_name_tips = (TextView) view.findViewById(R.id.tv_name_tips);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            img_conn_status = (ImageView) view.findViewById(R.id.img_conn_status);
            tv_conn_status = (TextView) view.findViewById(R.id.tv_conn_status);
            tv_animal_id = (TextView) view.findViewById(R.id.tv_animal_id);
            tv_conn_time = (TextView) view.findViewById(R.id.tv_conn_time);
            tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            img_battery = (ImageView) view.findViewById(R.id.img_battery);
            view.setTag(this);
        }

    }
}
