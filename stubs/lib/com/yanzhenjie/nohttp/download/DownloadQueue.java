// Stand-in for NoHttp's download.DownloadQueue (not served): fetches each DownloadRequest through
// okhttp3 on a worker thread, writes the body to a ".nohttp" part file next to the target, renames
// it to the target when complete, and reports start, progress, finish, error or cancel on the main
// looper.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.MainThread;
import com.yanzhenjie.nohttp.NoHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

public class DownloadQueue {
    private final ExecutorService executor;

    public DownloadQueue(int threadPoolSize) {
        final AtomicInteger count = new AtomicInteger();
        // Nothing here stops the pool or cancels all downloads; NoHttp's DownloadQueue has stop()
        // and cancelAll().
        executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "NoHttp-download-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(what, request, listener);
            }
        });
    }

    private void download(final int what, final DownloadRequest request, final DownloadListener listener) {
        File folder = new File(request.getFileFolder());
        // A null file name throws here; NoHttp instead takes the name from the reply's
        // Content-Disposition or the URL.
        final File target = new File(folder, request.getFileName());
        File part = new File(folder, request.getFileName() + ".nohttp");
        okhttp3.Response raw = null;
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create folder " + folder);
            }
            if (target.exists()) {
                if (!request.isDeleteOld()) {
                    // The earlier download is reused as it is.
                    final long size = target.length();
                    final Headers none = Headers.from(null);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart(what, false, 0, none, size);
                            listener.onFinish(what, target.getAbsolutePath());
                        }
                    });
                    return;
                }
                if (!target.delete()) {
                    throw new IOException("Cannot delete " + target);
                }
            }
            long range = 0;
            if (request.isRange() && part.exists()) {
                range = part.length();
                request.setHeader("Range", "bytes=" + range + "-");
            } else if (part.exists() && !part.delete()) {
                throw new IOException("Cannot delete " + part);
            }

            raw = NoHttp.getNetworkExecutor().execute(request);
            final Headers headers = Headers.from(raw);
            int code = raw.code();
            // Failures surface here as plain IOExceptions or okhttp's own exceptions; NoHttp
            // reports them with its own error types such as ServerError or TimeoutError.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + request.url());
            }
            final boolean resume = range > 0 && code == 206;
            final long rangeSize = resume ? range : 0;
            ResponseBody body = raw.body();
            long length = body == null ? -1 : body.contentLength();
            final long allCount = length < 0 ? -1 : rangeSize + length;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(what, resume, rangeSize, headers, allCount);
                }
            });

            long written = rangeSize;
            int lastProgress = -1;
            long startTime = System.currentTimeMillis();
            if (body != null) {
                InputStream in = body.byteStream();
                // No free-space check is made before writing, unlike NoHttp, which fails such a
                // download with StorageSpaceNotEnoughError.
                OutputStream out = new FileOutputStream(part, resume);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (request.isCanceled()) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        written += read;
                        if (allCount > 0) {
                            final int progress = (int) (written * 100 / allCount);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                                final long fileCount = written;
                                final long speed = (written - rangeSize) * 1000 / elapsed;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(what, progress, fileCount, speed);
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            }
            if (request.isCanceled()) {
                postCancel(what, listener);
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot rename " + part + " to " + target);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(what, target.getAbsolutePath());
                }
            });
        } catch (final Exception e) {
            if (request.isCanceled()) {
                postCancel(what, listener);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadError(what, e);
                    }
                });
            }
        } finally {
            if (raw != null) {
                raw.close();
            }
        }
    }

    private void postCancel(final int what, final DownloadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel(what);
            }
        });
    }

    private void post(Runnable runnable) {
        MainThread.post(runnable);
    }
}
