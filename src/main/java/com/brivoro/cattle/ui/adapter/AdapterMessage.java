/*
 * Binds message records to list rows. Each row gets an icon chosen by level, a header naming the
 * operator (and the device number for type 2), the message text, its date and time, and an unread
 * marker. getView reuses row views through ViewHolder and fills them from arrays by position, and
 * setImgTips maps the level to a drawable.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.ui.view.BaseTextView;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

public class AdapterMessage extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this with the caller's list, which getCount and getView then read.
     */
    private ArrayList<MessageInfo> arrays = new ArrayList<>();

    public AdapterMessage(Context context, ArrayList<MessageInfo> arrays) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_msg_data, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position past the end of the list. In that case the reused row is
        // returned unchanged.
        if (position < arrays.size()) {
            try {
                initHolderInfo(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageInfo messageInfo = arrays.get(position);
            int level = messageInfo.level;
            setImgTips(holder.img_type, level);
            String pop = messageInfo.src_name;
            String id = messageInfo.target_str;

            String header = "操作人：" + pop;
            // Only type 2 appends the device number from target_str. Other types show just the
            // operator.
            switch (messageInfo.type) {
                case 2:
                    header = header + "  设备编号：" + id;
                    break;
            }
            holder.tv_header.setText(header);
            String msg = messageInfo.msg;
            holder.tv_msg.setText(msg);
            // Date and time come from the same timestamp, split into two fields.
            holder.tv_date.setText(DateUtils.getUTCDate(messageInfo.timestamp));
            holder.tv_time.setText(DateUtils.getUTCTime(messageInfo.timestamp)
            );
            // An empty readed_at counts as unread and shows the marker. Any value hides it.
            if(StringUtils.isEmpty(messageInfo.readed_at))
                holder.img_untips.setVisibility(View.VISIBLE);
            else
                holder.img_untips.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The constructor does not set itself as the tag; getView does that after creating it.
     */
    public class ViewHolder {
        private final ImageView img_type;
        private final BaseTextView tv_header;
        private final BaseTextView tv_msg;
        private final BaseTextView tv_date;
        private final BaseTextView tv_time;
        private final ImageView img_untips;

        public ViewHolder(View convertView) {
            img_untips = convertView.findViewById(R.id.img_untips);
            tv_date = convertView.findViewById(R.id.tv_date);
            tv_time = convertView.findViewById(R.id.tv_time);
            img_type = convertView.findViewById(R.id.img_type);
            tv_header = convertView.findViewById(R.id.tv_header);
            tv_msg = convertView.findViewById(R.id.tv_msg);
        }
    }

    /**
     * Levels 0, 1 and 2 pick the orange, blue and red icons. Any other level leaves the current
     * image in place, so a reused row keeps the icon of its previous message.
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

    private void initHolderInfo(ViewHolder holder) { }
}
