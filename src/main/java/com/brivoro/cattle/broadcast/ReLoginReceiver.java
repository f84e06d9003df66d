/*
 * Responds to a forced re-login broadcast by closing every tracked activity and opening the login
 * screen, unless a login screen is already open.
 */
package com.brivoro.cattle.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.utils.MyActivityManager;

/**
 * 重新登录广播接收者, 用来顶号(如果还没有登录界面, 则finish所有activity, 跳到login界面).
 */
public class ReLoginReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.brivoro.cattle.broadcast.login.ReLoginReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION)) {
            // Skipping when LoginActivity already exists avoids stacking a second login screen on
            // repeated broadcasts.
            if (!MyActivityManager.instance().existsActivity(LoginActivity.class)) {
                MyActivityManager.instance().finishAllActivity();
                Intent it = new Intent(context, LoginActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        }
    }
}
