/*
 * Searches devices by a keyword and hands the matches to an IDeviceKeyTask. The keyword and
 * callback are stored by the constructor. doInBackground calls getKeyword, which queues an
 * authenticated GET on CallServer with lhttpListener. On a 200 non-HEAD reply, the listener passes
 * the body to handleData, which parses it as a JSON array and converts each element with
 * JSONUtils.getAnimalDevice. Success requires at least one converted device. Non-200 codes, HEAD
 * replies, transport failures, malformed JSON and an empty result all end in failedKey.
 */
package com.brivoro.cattle.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceKeyTask extends AsyncTask<Void,Void,Void> {

    private String keyword;
    private IDeviceKeyTask iDeviceKeyTask;
    /**
     * Listener for the search request; any status other than 200, including 403, goes straight to
     * failedKey.
     */
    private HttpListener<String> lhttpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iDeviceKeyTask.failedKey();
                } else {
                    // The body is read as a string and parsing happens in handleData on the
                    // listener's thread.
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                iDeviceKeyTask.failedKey();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iDeviceKeyTask.failedKey();
        }
    };

    /**
     * successKey always receives a non-empty list; an empty search result arrives as failedKey,
     * not as an empty list.
     */
    public interface  IDeviceKeyTask {
        void successKey(ArrayList<DeviceBean> devices);
        void failedKey();
    }

    public DeviceKeyTask(String keyword, IDeviceKeyTask iDeviceKeyTask) {
        this.keyword = keyword;
        this.iDeviceKeyTask = iDeviceKeyTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getKeyword();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
    /**
     * The keyword is passed to SearchDeviceByMark URL-encoded.
     */
    public void getKeyword() {
        String url = HttpServer.SearchDeviceByMark(Uri.encode(keyword));
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The search is authenticated with the CamelApp token in the X-Druid-Authentication
        // header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, lhttpListener, false, false);
    }

    /**
     * Turns the JSON array body into DeviceBean objects and reports success or failure exactly
     * through the callback.
     */
    private void handleData(String data) {

        try {
            ArrayList<DeviceBean> devices = new ArrayList<>();

            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object, which fails
                // the whole search rather than skipping that element.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                // Elements for which getAnimalDevice returns null are dropped, so a three-element
                // array with one null conversion yields successKey with two devices.
                if (deviceBean != null) {
                    devices.add(deviceBean);
                }
            }
            // If every element is dropped, or the array is "[]", the search counts as failed.
            if (devices.size() > 0) {
                iDeviceKeyTask.successKey(devices);
            }else {
                iDeviceKeyTask.failedKey();
            }
        } catch (JSONException e) {
            iDeviceKeyTask.failedKey();
        }
    }

}
