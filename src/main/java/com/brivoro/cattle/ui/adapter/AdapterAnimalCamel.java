/*
 * Binds a list of DeviceBean records to rows showing the animal's mark, its update time, nickname,
 * battery and signal icons, a state marker and an avatar. Each row's views are cached in a
 * ViewHolder and refilled on every bind, so each field is set on both branches to overwrite values
 * left by a recycled row.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.VoltageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

public class AdapterAnimalCamel extends BaseAdapter {


    private Context context;
    /**
     * The list reference is kept, not copied, so changes by the owner show after the adapter is
     * notified.
     */
    private ArrayList<DeviceBean> datas;

    public AdapterAnimalCamel(Context context,ArrayList<DeviceBean> datas){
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
        if(convertView == null){
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_animal_camel_new,parent,false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceBean item = datas.get(position);
        // Both 0 and -1 count as having no mark and show the default-value string.
        if(item.mark==0 || item.mark==-1){
            holder.tv_animal_id.setText(context.getResources().getString(R.string.default_value));
        }else{
            holder.tv_animal_id.setText(item.mark + "");
        }
        // The update time is passed through DateUtils.utc2ZoomTime and shown in the view held as
        // tv_group.
        String time = DateUtils.utc2ZoomTime(item.updated_at);
        holder.tv_group.setText(time);
        //昵称
        if(!StringUtils.isEmpty(item.nickname)){
            // Real nicknames are dark. The fixed placeholder text below is grey, so a missing name
            // stays visible without looking like data.
            holder.tv_name.setText(item.nickname);
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_black_3c));
        }else{
            //无昵称
            holder.tv_name.setText("无昵称");
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_gray_cc));
        }

        //电池电量
        holder.img_battery.setImageResource(VoltageUtils.getVoltageResId(item.battery_voltage));

        //信号强弱
        double signal_strength = item.signal_strength;
        // Maps signal strength to four icons: 0–7, 8–15, 16–23, 24–31. A value outside 0–31, or a
        // fraction between bands such as 7.5, shows no icon.
        holder.img_net.setImageDrawable(null);
        // Clearing the icon first means a recycled row never keeps an old signal icon when no band
        // matches. The bands do not overlap, so at most one of these calls runs. For example, 12
        // shows icon_net_2.
        if (signal_strength >= 0 && signal_strength <= 7) {
            holder.img_net.setImageResource(R.drawable.icon_net_1);
        }
        if (signal_strength >= 8 && signal_strength <= 15) {
            holder.img_net.setImageResource(R.drawable.icon_net_2);
        }
        if (signal_strength >= 16 && signal_strength <= 23) {
            holder.img_net.setImageResource(R.drawable.icon_net_3);
        }
        if (signal_strength >= 24 && signal_strength <= 31) {
            holder.img_net.setImageResource(R.drawable.icon_net_4);
        }

        //状态
        if(item.survive == 6){
            // Only survive value 6 shows the state marker. INVISIBLE rather than GONE keeps the
            // row layout the same size either way.
            holder.ll_state.setVisibility(View.VISIBLE);
        }else{
            holder.ll_state.setVisibility(View.INVISIBLE);
        }

        //头像
        if(item.images.size() < 1){
            // A device with no images still goes through the image loader, using an empty URI. The
            // loader then takes over the recycled view, so it does not keep showing the previous
            // row's avatar.
            ImageLoader.getInstance().displayImage("", holder.img_header, CamelApp.mInstance.imageLoaderOptionsCacheinMD());
        }else{
            String url = item.images.get(0);
            // Only the first image is used. The auth token is URL-encoded and sent as a query
            // parameter, because this URL is fetched by the image loader rather than through the
            // app's header-setting HTTP requests.
            String newURL = HttpServer.DownloadIMGFileNew(item.id,url)+"?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
            ImageLoader.getInstance().displayImage(newURL, holder.img_header, CamelApp.mInstance.imageLoaderOptionsCacheinMD());
        }
        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated and reused on every
     * later bind.
     */
    public class ViewHolder{
        public final TextView tv_animal_id;
        public final LinearLayout ll_state;
        public final TextView tv_conn_status;
        public final TextView tv_conn_time;
        public final TextView tv_group;
        public final RoundedImageView img_header;
        public final TextView tv_name;
        public final ImageView img_battery;
        public final ImageView img_net;
        public ViewHolder(View view){
            this.tv_animal_id = view.findViewById(R.id.tv_animal_id);
            this.ll_state = view.findViewById(R.id.ll_state);
            this.tv_conn_status = view.findViewById(R.id.tv_conn_status);
            this.tv_conn_time = view.findViewById(R.id.tv_conn_time);
            this.tv_group = view.findViewById(R.id.tv_group);
            this.img_header = view.findViewById(R.id.img_header);
            this.tv_name = view.findViewById(R.id.tv_name);
            this.img_battery = view.findViewById(R.id.img_battery);
            this.img_net = view.findViewById(R.id.img_net);

            view.setTag(this);
        }
    }
}
