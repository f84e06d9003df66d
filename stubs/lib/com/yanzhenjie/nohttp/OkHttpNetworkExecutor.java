// Stand-in for NoHttp's OkHttp network module (not served): runs a request as a blocking okhttp3
// call on the calling (worker) thread.
package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class OkHttpNetworkExecutor {
    private OkHttpClient client;

    public OkHttpNetworkExecutor() {
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            // Timeouts are fixed here for every request; NoHttp's executor applies each request's
            // own connect and read timeouts.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Sends the request and returns the reply (any status). The caller closes it.
     */
    public okhttp3.Response execute(BasicRequest request) throws IOException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url());
        for (Map.Entry<String, List<String>> entry : request.getHeaders().asMap().entrySet()) {
            for (String value : entry.getValue()) {
                builder.addHeader(entry.getKey(), value == null ? "" : value);
            }
        }
        RequestMethod method = request.getRequestMethod();
        RequestBody body = null;
        if (method.allowRequestBody() && (request.body() != null || method != RequestMethod.DELETE)) {
            MediaType type = request.contentType() == null ? null : MediaType.parse(request.contentType());
            body = RequestBody.create(type, request.body() == null ? new byte[0] : request.body());
        }
        builder.method(method.name(), body);
        okhttp3.Call call = client().newCall(builder.build());
        request.bind(call);
        return call.execute();
    }
}
