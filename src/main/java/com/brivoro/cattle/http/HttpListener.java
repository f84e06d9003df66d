/*
 * Callback pair taking an int what and a NoHttp Response<T>, split into success and failure.
 */
package com.brivoro.cattle.http;

import com.yanzhenjie.nohttp.rest.Response;

/**
 * http listener.
 */

public interface HttpListener<T>{

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

}
