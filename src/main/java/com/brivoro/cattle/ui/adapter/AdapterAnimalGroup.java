/*
 * Lists GroupBean entries as rows that show each group's name, device count and description, plus
 * a tip text derived from the name by StringUtils.getNameTips. Rows follow the recycled-view and
 * ViewHolder pattern, and all four texts are rewritten on every bind.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.utils.StringUtils;
import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;

public class AdapterAnimalGroup extends BaseAdapter {
    private Context context;
    private ArrayList<GroupBean> arrays;
    public AdapterAnimalGroup(Context context, ArrayList<GroupBean> arrays) {
        this.context = context;
        this.arrays = arrays;
    }

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public Object getItem(int i) {
        return arrays.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_animal_group_new,viewGroup,false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }
        // A position outside the list returns the view without binding it.
        if(position<arrays.size()){
            try {
                initHolderInfo(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GroupBean groupBean = arrays.get(position);
            // count is turned into text by concatenation, because setText with an int would look
            // it up as a string resource id.
            holder.tv_device_count.setText(""+groupBean.count);
            holder.tv_group_name.setText(groupBean.room_name);
            // An empty description shows the default value. description must not be null, since
            // isEmpty is called on it directly.
            if(!groupBean.description.isEmpty()){
                holder.tv_description.setText(groupBean.description);
            }else {
                holder.tv_description.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            }
            holder.tv_name_tips.setText(StringUtils.getNameTips(groupBean.room_name));
        }
        return view;
    }

    private void initHolderInfo(ViewHolder holder) {
    }
    /**
     * Unlike the holders in the other adapters, this one does not set itself as the tag. The
     * setTag in getView is what lets the holder be reused.
     */
    public class ViewHolder{
        private final TextView tv_group_name;
        private final TextView tv_device_count;
        private final LinearLayout ll_description;
        private final TextView tv_description;
        private final TextView tv_name_tips;
        public ViewHolder(View view){
            tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
            tv_device_count = (TextView) view.findViewById(R.id.tv_device_count);
            ll_description = (LinearLayout)view.findViewById(R.id.ll_description);
            tv_description = (TextView)view.findViewById(R.id.tv_description);
            tv_name_tips= (TextView)view.findViewById(R.id.tv_name_tips);
        }
    }
}
