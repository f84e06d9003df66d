/*
 * Fetches a device count from the HttpServer.DeviceList() URL and passes it to an
 * IDeviceCountTask. doInBackground calls getDeviceCount, which creates a GET request with the app
 * token and adds it to the CallServer queue with the httpListener field. The count comes from the
 * first X-Result-Count response header, not from the body. A 200 reply to a non-HEAD request with
 * a parseable header reaches successDevice. Every other case, including transport failures
 * reported through onFailed, reaches failedDevice.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;

public class DeviceCountTask  extends AsyncTask<Void,Void,Void> {
    private Request<String> request = null;
    private IDeviceCountTask iDeviceCountTask;
    public interface  IDeviceCountTask {
        void successDevice(int count);
        void failedDevice();
    }

    public DeviceCountTask(IDeviceCountTask iDeviceCountTask) {
        this.iDeviceCountTask = iDeviceCountTask;
    }

    /**
     * Converts the HTTP result into one of the two callback methods; the what code is ignored.
     */
    private HttpListener<String> httpListener  = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A 200 reply to a HEAD request is not used as a count and is reported as failure.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iDeviceCountTask.failedDevice();
                } else {
                    List<String> xReulsecList = response.getHeaders().getValues("X-Result-Count");
                    try {
                        // The header value "15" produces successDevice(15). An absent header or
                        // text like "n/a" throws, and the catch reports failedDevice.
                        int count =Integer.parseInt(xReulsecList.get(0));
                        iDeviceCountTask.successDevice(count);

                    } catch (Exception e) {
                        // Because successDevice runs inside the try, an exception it throws also
                        // leads to failedDevice.
                        iDeviceCountTask.failedDevice();
                    }
                }
            }else if (responseCode == 403) {
                iDeviceCountTask.failedDevice();
            }else {
                iDeviceCountTask.failedDevice();
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iDeviceCountTask.failedDevice();
        }
    };


    @Override
    protected Void doInBackground(Void... params) {
        getDeviceCount();
        return null;
    }

    public void getDeviceCount() {
        String url = HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The CamelApp token is attached as X-Druid-Authentication before the request is queued.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

}
