package com.brivoro.cattle.ui.adapter;

import android.content.Context;

import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;

/**
 * Drop-down list of groups: one row per group with its name; items are GroupBean.
 */
public class AdapterListGroup extends AdapterPopText<GroupBean> {

    public AdapterListGroup(Context context, ArrayList<GroupBean> arrays) {
        super(context, arrays);
    }

    @Override
    protected String textOf(GroupBean group) {
        return group.room_name;
    }
}
