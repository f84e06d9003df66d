// Stand-in for NoHttp's rest.Request (not served): a request whose reply body is parsed into T on
// the worker thread; sent by RequestQueue through okhttp3.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;

import java.nio.charset.Charset;

public abstract class Request<T> extends BasicRequest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    /**
     * Sends the text as the body, as UTF-8 JSON.
     */
    public void setDefineRequestBodyForJson(String json) {
        setBody(json == null ? new byte[0] : json.getBytes(UTF_8), "application/json; charset=utf-8");
    }

    protected abstract T parseResponse(Headers responseHeaders, byte[] body) throws Exception;
}
