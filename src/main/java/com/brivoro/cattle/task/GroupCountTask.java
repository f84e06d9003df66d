/*
 * Fetches a group count from the HttpServer.GroupList() URL and hands it to an IGroupCountTask.
 * getGroupCount, called from doInBackground, creates a GET request with the app token and queues
 * it on CallServer with the httpListener field. The listener parses the first X-Result-Count
 * response header as an int. A 200 reply to a non-HEAD request with a numeric header reaches
 * successGroup. All other outcomes, including onFailed, reach failedGroup.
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

public class GroupCountTask  extends AsyncTask<Void,Void,Void> {
    private Request<String> request = null;
    private IGroupCountTask iGroupCountTask;

    public interface  IGroupCountTask {
        void successGroup(int count);
        void failedGroup();
    }

    public GroupCountTask(IGroupCountTask iGroupCountTask) {
        this.iGroupCountTask = iGroupCountTask;
    }

    /**
     * Maps the HTTP outcome to successGroup or failedGroup; the what code plays no part.
     */
    private HttpListener<String> httpListener  = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A 200 reply tied to a HEAD request is reported as failure rather than read for a
                // count.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iGroupCountTask.failedGroup();
                } else {
                    List<String> xReulsecList = response.getHeaders().getValues("X-Result-Count");
                    try {
                        // The header "9" produces successGroup(9). A missing header or a
                        // non-numeric value throws, and the catch calls failedGroup.
                        int count =Integer.parseInt(xReulsecList.get(0));
                        iGroupCountTask.successGroup(count);

                    } catch (Exception e) {
                        // successGroup runs inside the try, so an exception it raises also
                        // triggers failedGroup.
                        iGroupCountTask.failedGroup();
                    }
                }
            }else if (responseCode == 403) {
                iGroupCountTask.failedGroup();
            }else {
                iGroupCountTask.failedGroup();
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iGroupCountTask.failedGroup();
        }
    };


    @Override
    protected Void doInBackground(Void... params) {
        getGroupCount();
        return null;
    }

    public void getGroupCount() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The CamelApp token is sent in X-Druid-Authentication before queuing.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

}
