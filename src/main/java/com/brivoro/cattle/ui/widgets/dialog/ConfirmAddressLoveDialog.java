/*
 * Asks the user for a remark name for a map point, saves it to the server as a point of interest
 * and reports the result for the given marker. After createDialog, setContent connects the confirm
 * button and the dismiss listener and stores the coordinate and the fallback address. setMarker
 * stores the marker that the callbacks pass back. Confirming runs a reverse-geocode and then a PUT
 * request, and each outcome calls a success or failure callback followed by stop. Closing the
 * dialog before a result is reported, for example by touching outside it, also reports failure.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.task.TencentRegeocodeTask;
import com.brivoro.cattle.utils.T;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfirmAddressLoveDialog extends Dialog implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    private IConfirmAddressLoveDialog iConfirmAddressLoveDialog;
    /**
     * All instances share this field. createDialog overwrites it, and setContent, setMarker and
     * stop act on whichever instance it holds.
     */
    private static ConfirmAddressLoveDialog dialog = null;
    private Context context;
    private EditText et_name;
    private String name = "";
    private String address;
    private LatLng latLng;
    private Marker marker = null;
    /**
     * stop sets this before it dismisses, so the dismiss listener can tell a close after a
     * reported result apart from a plain cancel.
     */
    private boolean resultReported = false;

    /**
     * This runs on every dismissal, including the one stop() triggers after a save. In that case
     * the result has already been reported, so no further callback is sent.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (iConfirmAddressLoveDialog != null && !resultReported)
            iConfirmAddressLoveDialog.createFialedAddress(marker);
    }

    public ConfirmAddressLoveDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public ConfirmAddressLoveDialog(Context context) {
        super(context);
        this.context = context;
    }

    public static ConfirmAddressLoveDialog createDialog(Context context) {
        dialog = new ConfirmAddressLoveDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog_address_love);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Call this before the dialog is used, because it registers the confirm click and dismiss
     * listeners and finds et_name. The address is kept as the fallback in case reverse geocoding
     * finds nothing.
     */
    public ConfirmAddressLoveDialog setContent(IConfirmAddressLoveDialog iConfirmAddressLoveDialog, LatLng latLng, String address) {
        dialog.setOnDismissListener(this);
        et_name = (EditText) dialog.findViewById(R.id.et_name);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(this);
        this.iConfirmAddressLoveDialog = iConfirmAddressLoveDialog;
        this.latLng = latLng;
        this.address = address;
        return dialog;
    }

    public ConfirmAddressLoveDialog setMarker(Marker marker) {
        this.marker = marker;
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // A name that is empty after trimming, such as three spaces, shows a toast and
                // leaves the dialog open without sending any request.
                name = et_name.getText().toString().trim();
                if (name.isEmpty())
                    T.centerErrorToast(context, "请输入备注名");
                else
                    getAddress(latLng);
                break;
        }
    }

    private void getAddress(final LatLng latLng) {

        // Both callbacks go on to the save. On success the first result's address replaces the
        // stored one, while an empty list or a failure keeps the address given to setContent.
        TencentRegeocodeTask.IRegeocodeTask iRegeocodeTask = new TencentRegeocodeTask.IRegeocodeTask() {

            @Override
            public void regeoCodeSuccess(ArrayList<CustomPoiItem> poiItems, int count) {
                if (poiItems.size() > 0) {
                    CustomPoiItem item = poiItems.get(0);
                    address = item.address;
                }
                addMakerAddress(latLng, address);
            }

            @Override
            public void regeoCodeFailed() {
                addMakerAddress(latLng, address);
            }

        };
        TencentRegeocodeTask task = new TencentRegeocodeTask(latLng.latitude, latLng.longitude, 1,
                iRegeocodeTask);
        task.getRegeocode();
    }


    public void addMakerAddress(LatLng latLng, String address) {
        double aaa[];
        try {
            // When the JSON body is built below, index 0 of the result array is sent as latitude
            // and index 1 as longitude.
            aaa = LatLngTransformUtils.gcj_To_84(latLng.latitude, latLng.longitude);

            String statrPage = HttpServer.AddPoi();
            Request<String> stringRequest = NoHttp.createStringRequest(statrPage, RequestMethod.PUT);

            // The save sends the app's current token in this header.
            stringRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

            JSONObject jsonAll = new JSONObject();
            jsonAll.put("name", name);
            jsonAll.put("latitude", aaa[0]);
            jsonAll.put("longitude", aaa[1]);
            jsonAll.put("address", address);

            String content = jsonAll.toString();
            stringRequest.setDefineRequestBodyForJson(content);

            // The cast needs context to be an Activity. Any exception up to this point, such as a
            // failed cast or a JSON error, reports failure and closes the dialog.
            CallServer.getRequestInstance().add((Activity) context, 0, stringRequest,
                    httpListener, true, true, "保存中...");
        } catch (Exception e) {
            iConfirmAddressLoveDialog.createFialedAddress(marker);
            stop();
        }
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only status 201 counts as saved. Any other code the listener receives, such as 200,
            // is reported as a failure.
            if (response.getHeaders().getResponseCode() == 201) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    iConfirmAddressLoveDialog.createSuccessAddress(marker);
                    stop();
                }
            } else {
                iConfirmAddressLoveDialog.createFialedAddress(marker);
                stop();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iConfirmAddressLoveDialog.createFialedAddress(marker);
            stop();
        }

    };

    @Override
    public void show() {
        super.show();
        if (dialog == null) {

        }
    }

    /**
     * The flag is set before dismiss because dismiss triggers onDismiss, which would otherwise
     * report a second, failed result after a success.
     */
    public void stop() {
        resultReported = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface IConfirmAddressLoveDialog {
        void createSuccessAddress(Marker marker);

        void createFialedAddress(Marker marker);
    }
}
