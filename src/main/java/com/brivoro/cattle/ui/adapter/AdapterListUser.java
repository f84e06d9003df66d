package com.brivoro.cattle.ui.adapter;

import android.content.Context;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

/**
 * Drop-down list of sub-users: one row per user with the user name; items are UserBean.
 */
public class AdapterListUser extends AdapterPopText<UserBean> {

    public AdapterListUser(Context context, ArrayList<UserBean> arrays) {
        super(context, arrays);
    }

    @Override
    protected String textOf(UserBean user) {
        return StringUtils.isEmpty(user.username) ? context.getResources().getString(R.string.default_value) : user.username;
    }
}
