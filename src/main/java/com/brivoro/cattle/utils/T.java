/*
 * Shows messages as toasts. centerToast, centerErrorToast and bottomToast inflate a custom layout
 * and put it into the one shared Toast, so each call reuses that object with a new view. toast
 * builds its own Toast on every call, and toast_msg uses the platform text toast. Toasts are
 * created here, so calls belong on a thread with a Looper, normally the main thread.
 */
package com.brivoro.cattle.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoro.cattle.R;

public class T {
    private static Context context = null;
    /**
     * One Toast is shared by centerToast, centerErrorToast and bottomToast. It is created with the
     * application Context and reused afterwards, only getting a new view each time.
     */
    private static Toast toast = null;
    public static void toast(Activity activity, String message) {
        // Creates a new Toast on every call rather than using the shared one, and shows alert_msg
        // at the bottom for the long duration.
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_msg,
                null);
        TextView text = (TextView) layout
                .findViewById(R.id.toast_message);
        text.setText(message);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Toast显示在屏幕中央
     *
     * @param context
     * @param msg     消息名
     */
    public static void centerToast(Context context, String msg) {
        // Reassigns only the parameter; the static field named context is shadowed here and left
        // unchanged.
        context = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_black_msg,
                null);
        TextView text = (TextView) layout.findViewById(R.id.tv_toast);
        text.setText(msg);
        // Created once; duration, gravity and view are set again on every call because another
        // method may have changed them on the shared object.
        if(toast == null){
            toast = new Toast(context);
        }
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    public static void centerErrorToast(Context context, String msg){
        // Same flow as centerToast, but inflates alert_red_msg.
        context = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_red_msg,
                null);
        TextView text = (TextView) layout
                .findViewById(R.id.tv_toast);
        text.setText(msg);
        if(toast == null){
            toast = new Toast(context);
        }
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    public static void toast_msg(Context context,String msg){
        // Plain platform toast, separate from the shared one.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void bottomToast(Context context, String msg) {
        context = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_black_msg,
                null);

        TextView text = (TextView) layout
                .findViewById(R.id.tv_toast);
        text.setText(msg);
        if(toast == null){
            toast = new Toast(context);
        }
        toast.setDuration(Toast.LENGTH_LONG);
        // Raised 70 pixels from the bottom edge, since Toast offsets are in pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 70);
        toast.setView(layout);
        toast.show();
    }
}
