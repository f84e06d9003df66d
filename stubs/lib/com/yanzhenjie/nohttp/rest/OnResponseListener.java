// Stand-in for NoHttp's rest.OnResponseListener (not served): callbacks of RequestQueue, all on the
// main looper. onSucceed gets every reply with any HTTP status; onFailed only a transport error
// (no connection, timeout, broken body); onFinish always comes last.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
