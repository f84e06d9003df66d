// Stand-in for NoHttp's entry point (not served): creates requests and queues; the real HTTP work
// is handed on to okhttp3 through OkHttpNetworkExecutor.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

public class NoHttp {
    private static InitializationConfig config;
    private static OkHttpNetworkExecutor defaultExecutor;

    private NoHttp() {
    }

    public static void initialize(InitializationConfig initializationConfig) {
        config = initializationConfig;
    }

    /**
     * The executor given at initialize, or a default one when none was given.
     */
    public static synchronized OkHttpNetworkExecutor getNetworkExecutor() {
        if (config != null && config.getNetworkExecutor() != null) {
            return config.getNetworkExecutor();
        }
        if (defaultExecutor == null) {
            defaultExecutor = new OkHttpNetworkExecutor();
        }
        return defaultExecutor;
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new StringRequest(url, method);
    }

    /**
     * A GET that saves the reply body as fileFolder/fileName. isRange resumes a partial file left
     * by an earlier try; isDeleteOld replaces an existing file instead of reusing it.
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, isRange, isDeleteOld);
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    public static DownloadQueue newDownloadQueue(int threadPoolSize) {
        return new DownloadQueue(threadPoolSize);
    }
}
