/*
 * Lets the user type a "longitude,latitude" pair for a map marker and sends the parsed point to a
 * callback. Callers use createDialog, then setContent to wire the buttons, the dismiss handler and
 * the callback, then setMarker to choose the marker, then show. Confirm parses the text and
 * reports the new point without closing the dialog. Every dismissal, whether from the close icon,
 * stop or a touch outside, clears the static instance and reports a cancel for the same marker.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.T;

public class HandEditorPointDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private static HandEditorPointDialog dialog = null;
    private Context context;
    private EditText et_lnglat;
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared only if the static field still points at this dialog, so a newer instance is
        // left in place.
        if (HandEditorPointDialog.dialog == this){
            HandEditorPointDialog.dialog = null;
        }
        if (iHandEditorPointDialog != null){
            // Fires on every dismissal, even after a confirmed edit, so the callback gets a cancel
            // after any editorHandPoint call.
            iHandEditorPointDialog.cancleEditHandlerPoint(marker);
        }
    }

    public HandEditorPointDialog(Context context) {
        super(context);
        this.context = context;
    }

    public HandEditorPointDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }


    public static HandEditorPointDialog createDialog(Context context){
        dialog = new HandEditorPointDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog_point_editor);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    /**
     * Listeners go on the static dialog but the callback on this; they match when called on the
     * instance createDialog returned.
     */
    public HandEditorPointDialog setContent(IHandEditorPointDialog iHandEditorPointDialog){
        dialog.setOnDismissListener(this);
        et_lnglat = (EditText) dialog.findViewById(R.id.et_lnglat);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(this);
        dialog.findViewById(R.id.img_close).setOnClickListener(this);
        this.iHandEditorPointDialog = iHandEditorPointDialog;
        return dialog;
    }
    private Marker marker = null;
    public HandEditorPointDialog setMarker(Marker marker){
        this.marker = marker;
        return dialog;
    }
    private String lnglat = "";
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_close:
                stop();
                break;
            case R.id.btn_confirm:
                // Splitting on "," accepts "116.4,39.9". "116.4" has no comma and "1,2,3" has
                // three parts, so both fail. "1," splits to one part because trailing empty
                // strings are dropped, while ",2" gives an empty first part; both fail.
                lnglat = et_lnglat.getText().toString().trim();
                if (lnglat.isEmpty()){
                    T.centerErrorToast(context,"请输入坐标");
                    return;
                }
                if (lnglat.contains(",")){
                    String[] lnglatStrs = lnglat.split(",");
                    if (lnglatStrs.length != 2){
                        T.centerErrorToast(context,"坐标点格式错误，经纬度请用逗号隔开");
                        return;
                    }else{
                        if (lnglatStrs[0].isEmpty() || lnglatStrs[1].isEmpty()){
                            T.centerErrorToast(context,"坐标点格式错误，经纬度请用逗号隔开");
                            return;
                            }
                            double lng;
                            double lat;
                            try {
                                // parseDouble ignores spaces around each number, so "116.4, 39.9"
                                // is accepted.
                                lng = Double.parseDouble(lnglatStrs[0]);
                                lat = Double.parseDouble(lnglatStrs[1]);
                            } catch (NumberFormatException e) {
                                T.centerErrorToast(context,"坐标点格式错误，经纬度请用逗号隔开");
                                return;
                            }
                            // LatLng takes latitude first, so the order is reversed from the typed
                            // text.
                            LatLng latLng = new LatLng(lat,lng);
                            if (iHandEditorPointDialog != null){
                                // The dialog is not dismissed here; the callback or the caller
                                // closes it.
                                iHandEditorPointDialog.editorHandPoint(marker,latLng);
                            }
                    }
                }else{
                    T.centerErrorToast(context,"坐标点格式错误，经纬度请用逗号隔开");
                    return;
                }
                break;
        }
    }
    public void show()
    {
        super.show();
        if (dialog == null)
        {
        }
    }

    public void stop()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }
    public interface IHandEditorPointDialog{
        void cancleEditHandlerPoint(Marker marker);
        void editorHandPoint(Marker marker,LatLng latLng);
    }
    private IHandEditorPointDialog iHandEditorPointDialog;
}
