/*
 * Lets the user type a coordinate as longitude and latitude separated by a comma, then passes the
 * parsed point to a listener. createDialog keeps the instance in a static field, and setListener
 * finds the input and both buttons on it. Both confirm and cancel finish by dismissing it through
 * stop.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.T;

public class DialogAddressLatLng extends Dialog implements View.OnClickListener {

    private IClickListener iClickListener;
    private EditText et_name;
    private static DialogAddressLatLng dialog = null;
    private TextView tv_cancel;
    private TextView tv_confrim;
    private Context context;


    public DialogAddressLatLng(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public DialogAddressLatLng(Context context) {
        super(context);
        this.context = context;
    }

    public static DialogAddressLatLng createDialog(Context context) {
        dialog = new DialogAddressLatLng(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog_address_latlng);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Call setListener first, because tv_confrim is assigned only there.
     */
    public void setButton(String button) {
        tv_confrim.setText(button);
    }

    public void setListener(IClickListener iClickListener) {

        et_name = (EditText) dialog.findViewById(R.id.et_name);
        tv_confrim = (TextView) dialog.findViewById(R.id.tv_confrim);
        tv_confrim.setOnClickListener(this);

        tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);

        this.iClickListener = iClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel closes the dialog without calling the listener.
            case R.id.tv_cancel:
                stop();
                break;
            case R.id.tv_confrim:
                comfirm();
                break;
        }
    }

    /**
     * The first part is longitude and the second is latitude, so "116.4,39.9" becomes LatLng(39.9,
     * 116.4). Any parts after the second are ignored, so "1,2,3" uses 1 and 2.
     */
    private void comfirm() {
        try {
            String name = et_name.getText().toString().trim();
            // Text without a comma shows a format hint and leaves the dialog open.
            if (!name.contains(",")) {
                T.centerToast(context, "坐标点格式错误，经纬度请用逗号隔开");
            } else {
                String[] str = name.split(",");
                double lng = Double.parseDouble(str[0]);
                double lat = Double.parseDouble(str[1]);
                LatLng latLng = new LatLng(lat, lng);
                iClickListener.clickConfirm(latLng);
                stop();
            }

        } catch (Exception e) {
            T.centerToast(context, "经纬度格式输入错误");
        }
    }

    @Override
    public void show() {
        super.show();
        if (dialog == null) {

        }
    }

    public void stop() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface IClickListener {
        void clickConfirm(LatLng latLng);
    }
}
