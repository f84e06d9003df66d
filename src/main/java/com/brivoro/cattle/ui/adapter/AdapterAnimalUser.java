/*
 * ListView adapter over a list the caller passes in and that it keeps by reference. It reads the
 * list on every call and never changes it, so the caller must call notifyDataSetChanged after
 * editing the list. getView inflates item_animal_user only when no recycled row is given, and it
 * caches the row's four text views in a ViewHolder stored as the row's tag.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

/**
 * One row per sub-user: the name's tip letter, user name, phone and device count.
 */
public class AdapterAnimalUser extends BaseAdapter {

    private Context context;
    private ArrayList<UserBean> arrays;

    public AdapterAnimalUser(Context context, ArrayList<UserBean> arrays) {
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

    /**
     * The id is the position, so it changes whenever rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries the ViewHolder tag that the branch below gives every row
        // this adapter inflates.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_animal_user, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserBean userBean = arrays.get(position);
        // An empty name or phone shows the default placeholder, in the tip as well.
        if (StringUtils.isEmpty(userBean.username)) {
            holder.tv_user_name.setText(context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_user_name.setText(userBean.username);
        }
        // The tip is computed from the name itself, with null turned into "" so getNameTips is
        // never handed null.
        holder.tv_name_tips.setText(StringUtils.getNameTips(userBean.username == null ? "" : userBean.username));
        if (StringUtils.isEmpty(userBean.phone)) {
            holder.tv_user_phone.setText(context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_user_phone.setText(userBean.phone);
        }
        // Concatenating with "" turns the number into text; setText with a bare int would be read
        // as a resource id.
        holder.tv_device_count.setText(userBean.device_count + "");
        return convertView;
    }

    public class ViewHolder {
        private final TextView tv_name_tips;
        private final TextView tv_user_name;
        private final TextView tv_user_phone;
        private final TextView tv_device_count;

        public ViewHolder(View view) {
            tv_name_tips = (TextView) view.findViewById(R.id.tv_name_tips);
            tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            tv_user_phone = (TextView) view.findViewById(R.id.tv_user_phone);
            tv_device_count = (TextView) view.findViewById(R.id.tv_device_count);
        }
    }
}
