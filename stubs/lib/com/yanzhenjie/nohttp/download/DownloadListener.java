// Stand-in for NoHttp's download.DownloadListener (not served): callbacks of DownloadQueue, all on
// the main looper.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

public interface DownloadListener {

    void onDownloadError(int what, Exception exception);

    /**
     * @param isResume        true when a partial file is being continued.
     * @param rangeSize       bytes already on disk when resuming, else 0.
     * @param responseHeaders the reply's headers and status code.
     * @param allCount        the full file size in bytes, or -1 when the server does not say.
     */
    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    /**
     * @param progress  percent done (0-100).
     * @param fileCount bytes on disk so far.
     * @param speed     bytes per second since the start.
     */
    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onCancel(int what);
}
