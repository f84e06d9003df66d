/*
 * Fetches a count from the HttpServer.GetListBios() URL and reports it to an IBioCountTask.
 * doInBackground calls getBioCount, which builds a GET request with the app token and queues it on
 * CallServer with the httpListener field. The listener reads the count from the X-Result-Count
 * response header. Only a 200 reply to a non-HEAD request whose header parses as an int reaches
 * successBio; every other path ends in failedBio.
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

public class BioCountTask extends AsyncTask<Void,Void,Void> {
    private Request<String> request = null;
    private IBioCountTask iBioCountTask;

    public interface IBioCountTask {
        void successBio(int count);
        void failedBio();
    }

    public BioCountTask(IBioCountTask iBioCountTask) {
        this.iBioCountTask = iBioCountTask;
    }

    /**
     * Routes the HTTP outcome to the callback; the what argument is ignored, since a single
     * request is queued with what 0.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A 200 reply whose request method is HEAD is treated as a failure, not as a
                // count.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iBioCountTask.failedBio();
                } else {
                    List<String> xReulsecList = response.getHeaders().getValues("X-Result-Count");
                    try {
                        // get(0) takes the first header value, so a reply with X-Result-Count "42"
                        // gives successBio(42); an absent header or a value such as "4x" throws
                        // and lands in the catch.
                        int count =Integer.parseInt(xReulsecList.get(0));
                        iBioCountTask.successBio(count);

                    } catch (Exception e) {
                        iBioCountTask.failedBio();
                    }
                }
            }else if (responseCode == 403) {
                iBioCountTask.failedBio();
            }else {
                iBioCountTask.failedBio();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iBioCountTask.failedBio();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        getBioCount();
        return null;
    }

    public void getBioCount() {
        String url = HttpServer.GetListBios();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The request carries the token from CamelApp under the X-Druid-Authentication header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }
}
