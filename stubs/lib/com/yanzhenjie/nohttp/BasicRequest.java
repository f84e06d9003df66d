// Stand-in for the common part of NoHttp's requests (not served): URL, verb, headers, body, the
// caller's tag and cancel state shared by rest.Request and download.DownloadRequest.
// OkHttpNetworkExecutor turns it into an okhttp3 call.
package com.yanzhenjie.nohttp;

public abstract class BasicRequest {
    private final String url;
    private final RequestMethod method;
    private final Headers headers = new Headers();
    private byte[] body;
    private String contentType;
    private volatile boolean canceled;
    private volatile okhttp3.Call call;
    private Object tag;

    protected BasicRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public String url() {
        return url;
    }

    public RequestMethod getRequestMethod() {
        return method;
    }

    /**
     * The headers this request sends.
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Replaces every value of the header (names match case-insensitively).
     */
    public void setHeader(String key, String value) {
        headers.set(key, value);
    }

    public void addHeader(String key, String value) {
        headers.add(key, value);
    }

    protected void setBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    /**
     * Stops the request: a call in flight is aborted and its reply is not delivered.
     */
    public void cancel() {
        canceled = true;
        okhttp3.Call running = call;
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Keeps an object of the caller's with the request, for its listener to read back.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isCanceled() {
        return canceled;
    }

    byte[] body() {
        return body;
    }

    String contentType() {
        return contentType;
    }

    void bind(okhttp3.Call call) {
        this.call = call;
        if (canceled) {
            call.cancel();
        }
    }
}
