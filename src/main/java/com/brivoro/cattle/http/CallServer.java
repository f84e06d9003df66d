package com.brivoro.cattle.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.brivoro.cattle.app.BaseApp;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * One request queue and one download queue for the whole app, over NoHttp.
 * <p>
 * Routing: every HTTP reply, whatever its status (200, 201, 204, 400, 403...), goes to
 * HttpListener.onSucceed, where the callers read response.getHeaders().getResponseCode(). Only a
 * transport error (no connection, timeout, broken body) goes to onFailed; its response carries the
 * status code when a reply had begun to arrive, else 0. Both arrive on the main thread.
 */
public class CallServer {

    private static CallServer callServer;
    private static DownloadQueue downloadQueue;

    private RequestQueue requestQueue;

    private CallServer() {
        requestQueue = NoHttp.newRequestQueue(3);
    }

    public synchronized static CallServer getRequestInstance() {
        if (callServer == null) {
            callServer = new CallServer();
        }
        return callServer;
    }

    public synchronized static DownloadQueue getDownloadInstance() {
        if (downloadQueue == null) {
            downloadQueue = NoHttp.newDownloadQueue(2);
        }
        return downloadQueue;
    }

    /**
     * @param context   an Activity shows the wait dialog; any other context, or null, shows none.
     * @param canCancel the wait dialog can be dismissed with back, which cancels the request.
     * @param isLoading show the wait dialog while the request runs.
     */
    public <T> void add(Context context, int what, Request<T> request, HttpListener<T> callback,
                        boolean canCancel, boolean isLoading) {
        add(context, what, request, callback, canCancel, isLoading, "加载中...");
    }

    public <T> void add(Context context, int what, Request<T> request, HttpListener<T> callback,
                        boolean canCancel, boolean isLoading, String loadingMsg) {
        // 调用方没有带token时补上，只发给自己的服务器
        if (!request.getHeaders().containsKey(HttpServer.TOKEN) && isOwnServer(request.url())) {
            String token = CamelApp.mInstance == null ? null : CamelApp.mInstance.token();
            if (!TextUtils.isEmpty(token) && !BaseApp.TOKEN.equals(token)) {
                request.setHeader(HttpServer.TOKEN, token);
            }
        }
        requestQueue.add(what, request,
                new ResponseListener<T>(context, request, callback, canCancel, isLoading, loadingMsg));
    }

    private static boolean isOwnServer(String url) {
        return url != null && (url.startsWith(HttpServer.HostDebug) || url.startsWith(HttpServer.HostRelease));
    }

    private static class ResponseListener<T> implements OnResponseListener<T> {
        private Activity activity;
        private final Request<T> request;
        private final HttpListener<T> callback;
        private final boolean canCancel;
        private final String loadingMsg;
        private WaitLoadingDialog waitDialog;

        ResponseListener(Context context, Request<T> request, HttpListener<T> callback,
                         boolean canCancel, boolean isLoading, String loadingMsg) {
            if (isLoading && context instanceof Activity) {
                this.activity = (Activity) context;
            }
            this.request = request;
            this.callback = callback;
            this.canCancel = canCancel;
            this.loadingMsg = loadingMsg;
        }

        @Override
        public void onStart(int what) {
            if (activity != null && !activity.isFinishing()) {
                waitDialog = new WaitLoadingDialog(activity, loadingMsg);
                waitDialog.setCancelable(canCancel);
                if (canCancel) {
                    waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            request.cancel();
                        }
                    });
                }
                waitDialog.show();
            }
        }

        @Override
        public void onSucceed(int what, Response<T> response) {
            if (callback != null) {
                callback.onSucceed(what, response);
            }
        }

        @Override
        public void onFailed(int what, Response<T> response) {
            L.e("request failed: " + request.url() + " " + response.getException());
            if (callback != null) {
                callback.onFailed(what, response);
            }
        }

        @Override
        public void onFinish(int what) {
            if (waitDialog != null && waitDialog.isShowing() && !activity.isDestroyed()) {
                waitDialog.dismiss();
            }
        }
    }
}
