/*
 * Counts fences by downloading the list from HttpServer.GetFenceList() and reporting its size to
 * an IFenceCountTask. doInBackground calls getFenceCount, which queues an authenticated GET on
 * CallServer with the httpListener field. On a 200 non-HEAD reply, the body goes to handleData.
 * The count is the length of the JSON array body, not a header value. Parse errors, non-200
 * statuses, HEAD replies and transport failures all end in failedFence.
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

import org.json.JSONArray;

public class FenceCountTask extends AsyncTask<Void,Void,Void> {
    private Request<String> request = null;
    private IFenceCountTask iFenceCountTask;

    public interface IFenceCountTask {
        void successFence(int count);
        void failedFence();
    }

    public FenceCountTask(IFenceCountTask iFenceCountTask) {
        this.iFenceCountTask = iFenceCountTask;
    }
    /**
     * Routes the response for the fence-list request; what is ignored.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A 200 reply to a HEAD request has no list to count and is reported as failure.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iFenceCountTask.failedFence();
                } else {
                    response.getHeaders().getValues("X-Result-Count");
                    try {
                        String jsonStr = response.get();

                        handleData(jsonStr);

                    } catch (Exception e) {
                        iFenceCountTask.failedFence();
                    }
                }
            }else if (responseCode == 403) {
                iFenceCountTask.failedFence();
            }else {
                iFenceCountTask.failedFence();
            }
        }
        @Override
        public void onFailed(int what, Response<String> response) {
            iFenceCountTask.failedFence();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        getFenceCount();
        return null;
    }

    public void getFenceCount() {
        String url = HttpServer.GetFenceList();

        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The CamelApp token is sent in the X-Druid-Authentication header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

    /**
     * Parses the body as a JSON array and reports its element count.
     */
    private void handleData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);

            // A body of three objects gives successFence(3). "[]" gives successFence(0), so an
            // empty list still counts as success.
            int count = jsonArray.length();
            iFenceCountTask.successFence(count);
        } catch (Exception e) {
            iFenceCountTask.failedFence();
        }


    }
}
