/*
 * Handles each intent on the IntentService worker thread, so queued update requests run one after
 * another. onHandleIntent fixes the file name and folder, then asks SQLiteManager for the record
 * of the same version_code and installs directly when that record and the file both show a
 * finished download. Otherwise download streams the body to the file and writes its progress to
 * the record, and installApk passes the result to the package installer. toast posts its message
 * to the main thread through the handler made in onCreate.
 */
package com.brivoro.cattle.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.dao.SQLiteManager;
import com.brivoro.cattle.entity.AppDownLoadBean;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version's APK (extra "url": an AppDownLoadBean with url_path and version_code)
 * into SDCardUtils.DOWNLOADPHOTO, keeps its progress in tb_app, and then opens the installer on
 * it. A version whose download is already complete on disk is installed without downloading
 * again.
 */
public class DownloadApkService extends IntentService {
    private static final String TAG = "[DownloadApkService.class]";
    /**
     * This must match the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private static final String AUTHORITY = "com.brivoro.cattle.fileprovider";

    private Handler handler;

    public DownloadApkService() {
        super("DownloadApkService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs off the main thread, so toasts are posted to the main looper.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The "url" extra holds the whole serialized bean, not a string.
        AppDownLoadBean app = (AppDownLoadBean) intent.getSerializableExtra("url");
        if (app == null || app.url_path == null || app.url_path.isEmpty()) {
            return;
        }
        // Every version is saved under the same name and folder, so a new download truncates and
        // overwrites the earlier file.
        app.name = CamelApp.mInstance.getApkDown();
        app.save_path = SDCardUtils.DOWNLOADPHOTO;
        File apkFile = new File(app.save_path, app.name);

        SQLiteManager manager = SQLiteManager.getInstance();
        if (manager != null) {
            AppDownLoadBean saved = manager.getAppDownFromCode(app.version_code);
            // All four checks must pass. For example, with allLength 8000000, curLength 8000000
            // and a file of 8000000 bytes, it installs at once; a file of 7999000 bytes means
            // downloading again.
            if (saved != null && saved.allLength > 0 && saved.curLength == saved.allLength
                    && apkFile.exists() && apkFile.length() == saved.allLength) {
                installApk(apkFile);
                return;
            }
        }

        toast("正在下载新版本...");
        if (download(app, apkFile, manager)) {
            installApk(apkFile);
        } else {
            toast("新版本下载失败");
        }
    }

    private boolean download(AppDownLoadBean app, File apkFile, SQLiteManager manager) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(app.url_path).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as failure before a record is written.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            File dir = apkFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // getContentLength is -1 when the server sends no length, which turns off both the
            // percent saves and the size check below.
            app.allLength = conn.getContentLength();
            app.curLength = 0;
            app.timestamp = System.currentTimeMillis();
            if (manager != null) {
                // The record is written with curLength 0 before the first byte arrives.
                manager.insertAppDownItem(app);
            }

            InputStream input = conn.getInputStream();
            OutputStream output = new FileOutputStream(apkFile);
            long total = 0;
            int lastPercent = 0;
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                    total += count;
                    if (app.allLength > 0) {
                        int percent = (int) (total * 100 / app.allLength);
                        // Progress is saved in steps of at least 5 percent. With allLength
                        // 1000000, the first save comes at 50000 bytes (5%). A jump from 4% to 12%
                        // saves once, and the next save waits for 17%.
                        if (percent >= lastPercent + 5) {
                            lastPercent = percent;
                            app.curLength = total;
                            if (manager != null) {
                                manager.updateAppDown(app);
                            }
                        }
                    }
                }
            } finally {
                // Closed in finally so the file handle is released even when a read fails.
                output.close();
                input.close();
            }
            // A body shorter or longer than the announced length returns false, so a truncated
            // file is not installed.
            if (app.allLength > 0 && total != app.allLength) {
                return false;
            }
            // Storing the real byte count, also when the length was unknown, lets the next request
            // pass the reuse check.
            app.allLength = total;
            app.curLength = total;
            if (manager != null) {
                manager.updateAppDown(app);
            }
            return true;
        } catch (Exception e) {
            // Malformed URLs, timeouts and I/O errors all end here as false, which shows the
            // failure toast.
            L.e(TAG, "[下载APK][错误]" + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a Service context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, AUTHORITY, apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    private void toast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service may already have stopped
                // when this runs.
                T.centerToast(CamelApp.mInstance, msg);
            }
        });
    }
}
