/*
 * Issues one authenticated GET through CallServer and turns the response headers, not the body,
 * into a count or a failure. doInBackground only builds the request; the result reaches the caller
 * when CallServer calls httpListener with the response.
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

/**
 * Counts the sub-users (GetUserList, header X-Result-Count) and reports through IUserCountTask.
 */
public class UserCountTask extends AsyncTask<Void, Void, Void> {
    /**
     * Holds the request last built by getUserCount; a second call replaces it.
     */
    private Request<String> request = null;
    private IUserCountTask iUserCountTask;

    public interface IUserCountTask {
        void successUser(int count);

        void failedUser();
    }

    public UserCountTask(IUserCountTask iUserCountTask) {
        this.iUserCountTask = iUserCountTask;
    }

    /**
     * Maps each response to one callback: successUser comes only from a 200 response to a request
     * that was not HEAD and whose first X-Result-Count value is numeric.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iUserCountTask.failedUser();
                } else {
                    List<String> xReulsecList = response.getHeaders().getValues("X-Result-Count");
                    try {
                        // A missing header or a value such as "abc" throws here and is reported as
                        // failedUser; "12" gives successUser(12).
                        int count = Integer.parseInt(xReulsecList.get(0));
                        iUserCountTask.successUser(count);
                    } catch (Exception e) {
                        iUserCountTask.failedUser();
                    }
                }
            } else {
                iUserCountTask.failedUser();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iUserCountTask.failedUser();
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        getUserCount();
        return null;
    }

    public void getUserCount() {
        String url = HttpServer.GetUserList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The token is read when getUserCount runs, not when the task is built.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }
}
