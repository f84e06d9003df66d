// Stand-in for NoHttp's rest.Response (not served): the parsed body, the reply's headers and status
// code, and the request, as handed to OnResponseListener. A reply that arrived carries its status
// code even when reading its body failed (then getException() is set); with no reply at all the
// code is 0.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

public class Response<T> {
    private final Request<T> request;
    private final Headers headers;
    private final T result;
    private final Exception exception;

    Response(Request<T> request, Headers headers, T result, Exception exception) {
        this.request = request;
        this.headers = headers;
        this.result = result;
        this.exception = exception;
    }

    public T get() {
        return result;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Request<T> request() {
        return request;
    }

    public Exception getException() {
        return exception;
    }
}
