// Stand-in for NoHttp's rest.RequestQueue (not served): runs requests on its own worker threads
// through okhttp3 and delivers the listener callbacks on the main looper. A request cancelled
// before delivery gets only onStart and onFinish.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.MainThread;
import com.yanzhenjie.nohttp.NoHttp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

public class RequestQueue {
    private final ExecutorService executor;

    public RequestQueue(int threadPoolSize) {
        final AtomicInteger count = new AtomicInteger();
        // Requests run in FIFO order here, ignoring priority; NoHttp's RequestQueue orders them by
        // each request's Priority and offers stop() and cancelAll(), which this queue lacks.
        executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "NoHttp-request-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onStart(what);
                        }
                    }
                });
                final Response<T> response = execute(request);
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (!request.isCanceled()) {
                            if (response.getException() == null) {
                                listener.onSucceed(what, response);
                            } else {
                                listener.onFailed(what, response);
                            }
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }

    private static <T> Response<T> execute(Request<T> request) {
        Headers headers = Headers.from(null);
        okhttp3.Response raw = null;
        try {
            // No cache mode is consulted and every request goes to the network, unlike NoHttp,
            // which honours the request's CacheMode.
            raw = NoHttp.getNetworkExecutor().execute(request);
            headers = Headers.from(raw);
            ResponseBody body = raw.body();
            byte[] bytes = body == null ? new byte[0] : body.bytes();
            return new Response<>(request, headers, request.parseResponse(headers, bytes), null);
        } catch (Exception e) {
            return new Response<>(request, headers, null, e);
        } finally {
            if (raw != null) {
                raw.close();
            }
        }
    }
}
