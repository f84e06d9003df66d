/*
 * Shows a ranked list of ODBA entries, one row each with rank, nickname, mark, activity value and
 * the change in rank, drawn as an up or down arrow with its size. getView reuses rows through
 * ViewHolder and reads each ODBARange by position from the list given to the constructor.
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
import com.brivoro.cattle.entity.ODBARange;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

public class AdapterOdbaRange extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so entries the caller adds or changes show up once the adapter is told to
     * refresh.
     */
    private ArrayList<ODBARange> ranges;

    public AdapterOdbaRange(Context context, ArrayList<ODBARange> ranges) {
        this.context = context;
        this.ranges = ranges;
    }

    @Override
    public int getCount() {
        return ranges.size();
    }

    @Override
    public Object getItem(int position) {
        return ranges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_odba_range_new, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ODBARange range = ranges.get(position);
        holder.tv_range_num.setText(range.index+"");
        // Text and color are set in both branches so a reused row drops the previous entry's
        // nickname style.
        if(!StringUtils.isEmpty(range.nickname)){
            holder.tv_nickname.setText(range.nickname);
            holder.tv_nickname.setTextColor(context.getResources().getColor(R.color.text_black_3c));
        }else{
            holder.tv_nickname.setText("无昵称");
            holder.tv_nickname.setTextColor(context.getResources().getColor(R.color.text_gray_cc));
        }
        // mark is printed as-is, so 0 shows as "0".
        holder.tv_mark.setText(range.mark+"");


        // A change_index of 0 hides both the arrow and the count. INVISIBLE keeps their space in
        // the layout.
        if(range.change_index == 0){
            holder.img_range_arrow.setVisibility(View.INVISIBLE);
            holder.tv_range_create.setVisibility(View.INVISIBLE);
        }else{
            holder.img_range_arrow.setVisibility(View.VISIBLE);
            holder.tv_range_create.setVisibility(View.VISIBLE);
            // Only the size of the change is shown, and the sign picks the arrow. Example: -3
            // shows 3 with the small down arrow, and 2 shows 2 with the small up arrow.
            holder.tv_range_create.setText(Math.abs(range.change_index)+"");
            if(range.change_index<0)
                holder.img_range_arrow.setImageResource(R.drawable.icon_odba_range_arrow_small_down);
            else
                holder.img_range_arrow.setImageResource(R.drawable.icon_odba_range_arrow_small_up);
        }
        holder.tv_activity_count.setText(range.odba+"");
        return convertView;
    }


    /**
     * Caches the row's child views. Its constructor sets itself as the tag, which getView repeats.
     */
    public class ViewHolder {
        public final TextView tv_range_num;
        public final TextView tv_nickname;
        public final TextView tv_mark;
        public final TextView tv_activity_count;
        public final ImageView img_range_arrow;
        public final TextView tv_range_create;

        public ViewHolder(View convertView) {
            tv_range_num = convertView.findViewById(R.id.tv_range_num);
            tv_nickname = convertView.findViewById(R.id.tv_nickname);
            tv_mark = convertView.findViewById(R.id.tv_mark);
            tv_activity_count = convertView.findViewById(R.id.tv_activity_count);
            img_range_arrow = convertView.findViewById(R.id.img_range_arrow);
            tv_range_create = convertView.findViewById(R.id.tv_range_create);

            convertView.setTag(this);
        }
    }
}
