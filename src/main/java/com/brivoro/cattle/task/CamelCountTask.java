/*
 * Fetches a count from the HttpServer.GetListBios() URL and hands it to an ICamelCountTask.
 * getCamelCount, called from doInBackground, builds a GET request carrying the app token and
 * queues it on CallServer with the httpListener field. The listener reads the first X-Result-Count
 * header value and parses it as an int. A 200 reply to a non-HEAD request with a numeric header
 * calls successCamel; any other outcome calls failedCamel.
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

public class CamelCountTask extends AsyncTask<Void,Void,Void> {
    private Request<String> request = null;
    private ICamelCountTask iCamelCountTask;

    public interface ICamelCountTask{
        void successCamel(int count);
        void failedCamel();
    }

    public CamelCountTask(ICamelCountTask iCamelCountTask) {
        this.iCamelCountTask = iCamelCountTask;
    }

    /**
     * Handles the queued request's result; what is not used because only one request, with what 0,
     * goes through this listener.
     */
    private  HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A 200 answer to a HEAD request counts as failure, since only the header of a
                // real request is read.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iCamelCountTask.failedCamel();
                } else {
                    List<String> xReulsecList = response.getHeaders().getValues("X-Result-Count");
                    try {
                        // A header value of "7" yields successCamel(7). A missing header, an empty
                        // value list or non-numeric text throws, and the catch reports
                        // failedCamel.
                        int count =Integer.parseInt(xReulsecList.get(0));
                        iCamelCountTask.successCamel(count);

                    } catch (Exception e) {
                        // The try also wraps successCamel, so if that callback throws, failedCamel
                        // is called after it.
                        iCamelCountTask.failedCamel();
                    }
                }
            }else if (responseCode == 403) {
                iCamelCountTask.failedCamel();
            }else {
                iCamelCountTask.failedCamel();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iCamelCountTask.failedCamel();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        getCamelCount();
        return null;
    }

    public void getCamelCount() {
        String url = HttpServer.GetListBios();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The token from CamelApp is sent in X-Druid-Authentication on every call of
        // getCamelCount.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }
}
