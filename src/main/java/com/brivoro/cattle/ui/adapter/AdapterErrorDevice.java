package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

/**
 * 设备异常信息 / 牧场
 */
public class AdapterErrorDevice extends BaseAdapter {
    private Context context;
    private ArrayList<MessageInfo> arrays;
    private boolean isFence = false;

    public AdapterErrorDevice(Context context, ArrayList<MessageInfo> arrays) {
        this.context = context;
        this.arrays = arrays;
        // The two-argument form always builds the nickname variant.
        isFence = false;
    }

    public AdapterErrorDevice(Context context, ArrayList<MessageInfo> arrays, boolean isFence) {
        this.context = context;
        this.arrays = arrays;
        this.isFence = isFence;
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
            convertView = inflater.inflate(R.layout.item_error_msg_notify, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MessageInfo info = (MessageInfo) getItem(position);
        int level = info.level;
        setImgTips(holder.img_type, level);

        // The date and the time come from the same timestamp and are shown in separate views.
        holder.tv_date.setText(DateUtils.getUTCDate(info.timestamp));
        holder.tv_time.setText(DateUtils.getUTCTime(info.timestamp));
        // An empty readed_at marks the message unread. Both branches set visibility, so a recycled
        // row never keeps the marker of an earlier item.
        if (StringUtils.isEmpty(info.readed_at)) {
            holder.img_untips.setVisibility(View.VISIBLE);
        } else {
            holder.img_untips.setVisibility(View.GONE);
        }

        if (this.isFence) {
            holder.tv_header.setText("牧场：");
            holder.tv_name.setText(info.target_str);
            holder.tv_opera_name.setText(info.src_name);
            // In fence mode tv_state is set only for msg_type 1 or 2. Other types leave the text
            // the reused row already had.
            if (info.msg_type == 1) {
                holder.tv_state.setText(info.msg);
            }

            if (info.msg_type == 2) {
                holder.tv_state.setText(info.msg);
            }

        } else {
            holder.tv_header.setText("昵称：");
            // target_str must be non-null here. Both empty and the literal text "null" show the
            // default value.
            if (info.target_str.isEmpty() || info.target_str.equals("null")) {
                holder.tv_name.setText(context.getResources().getString(R.string.default_value));
            } else {
                holder.tv_name.setText(info.target_str);
            }
            // Concatenating with "" turns a null field into the text "null" rather than throwing.
            holder.tv_state.setText("" + info.msg);
            holder.tv_opera_name.setText("" + info.src_name);
        }

        return convertView;
    }

    /**
     * 0 gives orange, 1 blue and 2 red. Any other level leaves the image unchanged.
     */
    private void setImgTips(ImageView imgTips, int level) {
        switch (level) {
            case 0:
                imgTips.setImageResource(R.drawable.icon_msg_orange);
                break;
            case 1:
                imgTips.setImageResource(R.drawable.icon_msg_blue);
                break;
            case 2:
                imgTips.setImageResource(R.drawable.icon_msg_red);
                break;
        }
    }

    public class ViewHolder {
        public final TextView tv_header;
        public final TextView tv_date;
        public final TextView tv_time;
        public final TextView tv_name;
        public final TextView tv_state;
        public final TextView tv_opera_name;
        public final ImageView img_type;
        public final ImageView img_untips;

        public ViewHolder(View view) {
            tv_header = (TextView) view.findViewById(R.id.tv_header);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_state = (TextView) view.findViewById(R.id.tv_state);
            tv_opera_name = (TextView) view.findViewById(R.id.tv_opera_name);
            img_type = (ImageView) view.findViewById(R.id.img_type);
            img_untips = (ImageView) view.findViewById(R.id.img_untips);
            view.setTag(this);
        }

    }
}
