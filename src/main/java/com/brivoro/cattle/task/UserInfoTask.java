/*
 * Fetches the user info with an authenticated GET through CallServer, and handleData turns the
 * body's "location" array into AddressLoveFenceBean items. A 200 response to a request that is not
 * HEAD is parsed. Any other status, a transport failure or a body that does not parse gives
 * onUserInfoFailed. A body that parses always ends in onUserInfoSuccess, possibly with an empty
 * list.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the user's saved places (the "location" array of UserInfo) and reports them through
 * IUserInfoTask; a user without the array has none.
 */
public class UserInfoTask extends AsyncTask<Void, Void, Void> {
    private Request<String> request = null;
    private IUserInfoTask iUserInfoTask;

    public interface IUserInfoTask {
        void onUserInfoSuccess(ArrayList<AddressLoveFenceBean> beans);

        void onUserInfoFailed();
    }

    public UserInfoTask(IUserInfoTask iUserInfoTask) {
        this.iUserInfoTask = iUserInfoTask;
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A HEAD response has no body to parse, so it is reported as a failure.
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                handleData(response.get());
            } else {
                iUserInfoTask.onUserInfoFailed();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iUserInfoTask.onUserInfoFailed();
        }
    };

    /**
     * The list is built before parsing, so a missing "location" key, or one that is not an array,
     * yields an empty list and onUserInfoSuccess. Example: three entries where getAddressPoiBean
     * returns null for one give a list of two.
     */
    private void handleData(String content) {
        ArrayList<AddressLoveFenceBean> beans = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jsonArray = jsonObject.optJSONArray("location");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    AddressLoveFenceBean bean = JSONUtils.getAddressPoiBean(jsonArray.optJSONObject(i));
                    if (bean != null) {
                        beans.add(bean);
                    }
                }
            }
        } catch (Exception e) {
            // The return keeps a failed parse from also reporting success, so the caller gets one
            // callback.
            iUserInfoTask.onUserInfoFailed();
            return;
        }
        iUserInfoTask.onUserInfoSuccess(beans);
    }

    @Override
    protected Void doInBackground(Void... params) {
        getUserInfo();
        return null;
    }

    public void getUserInfo() {
        String url = HttpServer.UserInfo();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }
}
