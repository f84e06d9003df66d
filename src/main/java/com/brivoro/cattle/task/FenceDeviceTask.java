/*
 * Fetches the fences linked to one device and returns them to an IFenceDeviceTask as FenceBean
 * objects. The constructor stores the callback and the device id. doInBackground calls
 * getFenceDeive, which builds the URL from HttpServer.GetFenceByDevice(device_id) and queues an
 * authenticated GET with the httpListener field. On a 200 non-HEAD reply, the listener parses the
 * body as a JSON array and converts each element with JSONUtils.getFenceData before calling
 * successFence. Any exception in that work, a non-200 status, a HEAD reply or onFailed leads to
 * failedFence.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FenceDeviceTask extends AsyncTask<Void,Void,Void> {
    private IFenceDeviceTask iFenceDeviceTask;
    private Request<String> request = null;
    private String device_id;

    public interface IFenceDeviceTask {
        void successFence(ArrayList<FenceBean> count);
        void failedFence();
    }

    /**
     * The callback comes first and the device id second; device_id is read only when the request
     * URL is built.
     */
    public FenceDeviceTask(IFenceDeviceTask iFenceDeviceTask, String device_id) {
        this.iFenceDeviceTask = iFenceDeviceTask;
        this.device_id = device_id;
    }

    /**
     * Handles the result of the single fence-by-device request; the what code is unused.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iFenceDeviceTask.failedFence();
                } else {
                    // The parse and the success callback share one try, so a malformed body or an
                    // exception from successFence both end in failedFence.
                    try {
                        String jsonStr = response.get();

                        ArrayList<FenceBean> arrays = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // optJSONObject returns null instead of throwing for an element that
                            // is not an object; that null is passed to getFenceData.
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
                            arrays.add(fenceBean);
                        }
                        // Unlike DeviceKeyTask, an empty array still succeeds: "[]" yields
                        // successFence with an empty list.
                        iFenceDeviceTask.successFence(arrays);

                    } catch (Exception e) {
                        iFenceDeviceTask.failedFence();
                    }
                }
            }else if (responseCode == 403) {
                iFenceDeviceTask.failedFence();
            }else {
                iFenceDeviceTask.failedFence();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iFenceDeviceTask.failedFence();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        getFenceDeive();
        return null;
    }

    public void getFenceDeive() {
        String url = HttpServer.GetFenceByDevice(device_id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The CamelApp token is attached as X-Druid-Authentication.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

}
