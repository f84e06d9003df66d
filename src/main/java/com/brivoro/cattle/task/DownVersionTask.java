package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the version file (HttpServer.UpVersion) and hands its text to IDownVersionTask. The
 * callback runs on the task's worker thread, so UI work there must be posted to the UI thread.
 */
public class DownVersionTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "[DownVersionTask.class]";
    private String url;
    private IDownVersionTask iDownVersionTask;

    public interface IDownVersionTask {
        void versionSuccess(String message);

        void versionFailed();
    }

    public DownVersionTask(String url, IDownVersionTask iDownVersionTask) {
        this.url = url;
        this.iDownVersionTask = iDownVersionTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getVersion();
        return null;
    }

    /**
     * Status 200 gives versionSuccess with the body; any other status or a failed connection
     * gives versionFailed.
     */
    public void getVersion() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) {
                iDownVersionTask.versionFailed();
                return;
            }
            InputStream input = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            String message = new String(out.toByteArray(), "UTF-8");
            L.i(TAG, message);
            iDownVersionTask.versionSuccess(message);
        } catch (Exception e) {
            L.e(TAG, "[版本检查][错误]" + e);
            iDownVersionTask.versionFailed();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
