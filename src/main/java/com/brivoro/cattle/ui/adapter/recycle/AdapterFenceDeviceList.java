/*
 * Lists devices as rows showing a photo, nickname, mark, battery icon and signal icon, and
 * forwards taps to an OnItemClickListener. Each bind builds the photo URL from the device id and
 * its first image path, appends the login token as a query parameter, and hands loading to the
 * shared Universal Image Loader instance. The list passed in is kept as is, so Add, Remove and
 * Change edit the caller's list and then send the matching notify call.
 */
package com.brivoro.cattle.ui.adapter.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.VoltageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

public class AdapterFenceDeviceList extends RecyclerView.Adapter<AdapterFenceDeviceList.ViewHolder> {

    private Context context;
    private ArrayList<DeviceBean> dates;

    // 上一次选择的数据
    public int prePosition = -1;

    public AdapterFenceDeviceList(Context context, ArrayList<DeviceBean> dates) {
        this.context = context;
        this.dates = dates;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fence_device_list, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DeviceBean item = dates.get(position);
        holder.tv_nick_name.setText(item.nickname);
        // Concatenation turns mark into a String, so setText shows a numeric mark as text instead
        // of taking it as a resource id.
        holder.tv_mark.setText(item.mark + "");
        //根据电池量显示
        holder.img_battery.setImageResource(VoltageUtils.getVoltageResId(item.battery_voltage));
        //根据信号强度
        double signal_strength = item.signal_strength;
        // Signal is bucketed into 0–7, 8–15, 16–23 and 24–31. A value outside 0..31, or a fraction
        // between buckets such as 7.5, matches none, and the row shows no signal icon.
        holder.img_net.setImageDrawable(null);
        // Example: a strength of 20 fails the first two tests and passes 16..23, so icon_net_3 is
        // shown. The ifs are independent, but the ranges don't overlap, so at most one of them
        // sets an image.
        if (signal_strength >= 0 && signal_strength <= 7)
            holder.img_net.setImageResource(R.drawable.icon_net_1);
        if (signal_strength >= 8 && signal_strength <= 15)
            holder.img_net.setImageResource(R.drawable.icon_net_2);
        if (signal_strength >= 16 && signal_strength <= 23)
            holder.img_net.setImageResource(R.drawable.icon_net_3);
        if (signal_strength >= 24 && signal_strength <= 31)
            holder.img_net.setImageResource(R.drawable.icon_net_4);

        // Rows without images still call the loader, with an empty URI, so the loader and its
        // options decide what the header shows rather than the recycled row's old image.
        if (item.images.size() < 1) {
            ImageLoader.getInstance().displayImage("", holder.img_header, CamelApp.imageLoaderOptionsCacheinMD());
        } else {
            // Only the first image is used. The token is URL-encoded because it travels in the
            // query string, not in a header.
            String path = item.images.get(0);
            String imgUrl = HttpServer.DownloadIMGFileNew(item.id, path) + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
            ImageLoader.getInstance().displayImage(imgUrl, holder.img_header, CamelApp.imageLoaderOptionsCacheinMD());
        }
        //点击
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so rows that moved since they were bound
                    // report their current place.
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView, position);
                    // Returning false leaves the long press unconsumed, so the click listener also
                    // runs on release.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }


    /**
     * 事件回调监听
     */
    private OnItemClickListener mOnItemClickListener;


    /**
     * Only rows bound after this call get listeners, so set it before the adapter's rows are
     * shown.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView img_header;
        public TextView tv_nick_name;
        public TextView tv_mark;
        public ImageView img_net;
        public ImageView img_battery;

        public ViewHolder(View itemView) {
            super(itemView);
            img_header = (RoundedImageView) itemView.findViewById(R.id.img_header);
            tv_nick_name = (TextView) itemView.findViewById(R.id.tv_nick_name);
            tv_mark = (TextView) itemView.findViewById(R.id.tv_mark);
            img_net = (ImageView) itemView.findViewById(R.id.img_net);
            img_battery = (ImageView) itemView.findViewById(R.id.img_battery);
        }

    }

    public void Add(int position, DeviceBean data) {
        dates.add(position, data);
        notifyItemInserted(position);
    }

    public void Remove(int position) {
        dates.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Replaces the element by removing and reinserting it, then reports one change. position must
     * be 0..size-1, while Add accepts 0..size.
     */
    public void Change(int position, DeviceBean data) {
        dates.remove(position);
        dates.add(position, data);
        notifyItemChanged(position);
    }


}
