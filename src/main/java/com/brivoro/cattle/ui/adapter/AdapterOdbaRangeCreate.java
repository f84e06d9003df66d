/*
 * Shows ODBA entries with nickname, mark and the rank change, drawn as a large arrow, a change
 * count and a previous/current rank pair. getView reuses rows through ViewHolder, reads each
 * ODBARange by position and derives the first rank of the pair from index and change_index.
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

public class AdapterOdbaRangeCreate extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; getCount and getView read the caller's list.
     */
    private ArrayList<ODBARange> ranges;

    public AdapterOdbaRangeCreate(Context context, ArrayList<ODBARange> ranges) {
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
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_odba_range_create, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ODBARange range = ranges.get(position);
        // Both branches set text and color, because a reused row keeps its last values.
        if(!StringUtils.isEmpty(range.nickname)){
            holder.tv_nickname.setText(range.nickname);
            holder.tv_nickname.setTextColor(context.getResources().getColor(R.color.text_black_3c));
        }else{
            holder.tv_nickname.setText("无昵称");
            holder.tv_nickname.setTextColor(context.getResources().getColor(R.color.text_gray_cc));
        }
        holder.tv_mark.setText(range.mark+"");

        // With no change, both sides of the pair are index. For example, index 4 shows 4/4 and
        // hides the arrow and the count.
        if(range.change_index == 0){
            holder.img_range_arrow.setVisibility(View.INVISIBLE);
            holder.tv_range_create.setVisibility(View.INVISIBLE);
            holder.tv_range_up_down.setText(range.index+"/"+range.index);
        }else{
            holder.img_range_arrow.setVisibility(View.VISIBLE);
            holder.tv_range_create.setVisibility(View.VISIBLE);
            // The count shows the size of the change; the sign only picks the arrow.
            holder.tv_range_create.setText(Math.abs(range.change_index)+"");
            if(range.change_index<0) {
                holder.img_range_arrow.setImageResource(R.drawable.icon_odba_range_arrow_big_down);
                // For a negative change, the first number is index minus the size of the change.
                // Example: index 5 and change_index -2 give 3/5, with the down arrow and 2 as the
                // count.
                int pre_index = range.index - Math.abs(range.change_index);
                holder.tv_range_up_down.setText(pre_index + "/" + range.index);
            }
            else {
                holder.img_range_arrow.setImageResource(R.drawable.icon_odba_range_arrow_big_up);
                // For a positive change, the first number is index plus change_index. Example:
                // index 5 and change_index 2 give 7/5, with the up arrow and 2 as the count.
                int pre_index = range.index + range.change_index;
                holder.tv_range_up_down.setText(pre_index + "/" + range.index);
            }
        }
        return convertView;
    }


    /**
     * Caches the five row views. The constructor sets itself as the tag.
     */
    public class ViewHolder {
        public final TextView tv_nickname;
        public final TextView tv_mark;
        public final ImageView img_range_arrow;
        public final TextView tv_range_create;
        public final TextView tv_range_up_down;

        public ViewHolder(View convertView) {
            tv_nickname = convertView.findViewById(R.id.tv_nickname);
            tv_mark = convertView.findViewById(R.id.tv_mark);
            img_range_arrow = convertView.findViewById(R.id.img_range_arrow);
            tv_range_create = convertView.findViewById(R.id.tv_range_create);
            tv_range_up_down = convertView.findViewById(R.id.tv_range_up_down);
            convertView.setTag(this);
        }
    }
}
