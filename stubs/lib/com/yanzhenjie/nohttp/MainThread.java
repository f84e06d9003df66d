// Part of the NoHttp stand-in (not served): hands listener callbacks from the worker threads to the
// main looper, the thread NoHttp delivers on.
package com.yanzhenjie.nohttp;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private MainThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
