/*
 * Fetches an unread-message count from the HttpServer.UnReadMsg() URL and reports it to an
 * IErrorMsgTask. doInBackground calls getErrorMsgCount, which builds a GET request with the app
 * token and queues it on CallServer with the httpListener field. The listener takes the count from
 * the first X-Result-Count header value. A 200 reply to a non-HEAD request with at least one
 * header value calls successErrorMsg. Other statuses, HEAD replies, an empty header list and
 * onFailed all call failedErrorMsg.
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

public class ErrorMsgTask extends AsyncTask<Void,Void,Void> {
    private IErrorMsgTask iErrorMsgTask;

    public interface IErrorMsgTask {
        void successErrorMsg(int count);
        void failedErrorMsg();
    }

    public ErrorMsgTask(IErrorMsgTask iErrorMsgTask) {
        this.iErrorMsgTask = iErrorMsgTask;
    }

    /**
     * Handles the single queued request; the what code is not consulted.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iErrorMsgTask.failedErrorMsg();
                } else {
                    List<String> list = response.getHeaders().getValues("X-Result-Count");

                    // The list is checked for emptiness before get(0), so a reply without the
                    // header reports failure; a value of "3" becomes successErrorMsg(3).
                    if (list.size() > 0) {
                        String count  = list.get(0);
                        iErrorMsgTask.successErrorMsg(Integer.parseInt(count));
                    }else {
                        iErrorMsgTask.failedErrorMsg();
                    }
                }
            } else {
                iErrorMsgTask.failedErrorMsg();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iErrorMsgTask.failedErrorMsg();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        getErrorMsgCount();
        return null;
    }

    public void getErrorMsgCount() {
        String url = HttpServer.UnReadMsg();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The token from CamelApp goes in X-Druid-Authentication.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }
}
