/*
 * Runs on an AsyncTask background thread. It looks up an image id in the list and decodes the
 * cached file when present. Otherwise it first downloads the file over HttpURLConnection, with the
 * URL-encoded session token as a query parameter. The body is written to a ".tmp" file that is
 * renamed to the final name only after it is fully written and closed, so a half-written file
 * never sits under the id. Every failure path returns null instead of throwing.
 */
package com.brivoro.cattle.utils.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Fetches one photo of a device's animal. execute(position) takes the image id at that position
 * of the list; the image is kept in SDCardUtils.DOWNLOADPHOTO under its id, downloaded from the
 * server only when it is not there yet, and handed to onPostExecute decoded for width w (or whole
 * when w is 0); null when it cannot be had.
 */
public class LoaderImageTask extends AsyncTask<Integer, Void, Bitmap> {
    private static final String TAG = "[LoaderImageTask.class]";

    private String deviceId;
    private ArrayList<String> dataList;
    /**
     * Passed to ImageLoader as reqSize; 0 or less decodes the image at full size.
     */
    private int w;

    public LoaderImageTask(String deviceId, ArrayList<String> dataList, Activity activity, int w) {
        this.deviceId = deviceId;
        this.dataList = dataList;
        this.w = w;
    }

    /**
     * Where the image with this id is kept.
     */
    public static String getImagePath(String imageId) {
        // The id itself is the file name, so each id maps to exactly one cached file.
        return SDCardUtils.DOWNLOADPHOTO + File.separator + imageId;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        int position = params[0];
        // A missing list or an out-of-range position gives null rather than an exception on the
        // worker thread.
        if (dataList == null || position < 0 || position >= dataList.size()) {
            return null;
        }
        String imageId = dataList.get(position);
        String path = getImagePath(imageId);
        File file = new File(path);
        // The download runs only when the file is absent; a cached file is decoded without
        // contacting the server.
        if (!file.exists() && !downloadImage(imageId, file)) {
            return null;
        }
        try {
            // Example: a 4000×3000 photo with w 1000 gets sample size 2, since 2000 and 1500 are
            // both at least 1000 but 750 is not, and decodes to 2000×1500.
            return ImageLoader.decodeSampledBitmapFromResource(path, w);
        } catch (Exception e) {
            L.e(TAG, "[解码图片][错误]" + e);
            return null;
        }
    }

    private boolean downloadImage(String imageId, File file) {
        HttpURLConnection conn = null;
        File temp = new File(file.getPath() + ".tmp");
        try {
            String url = HttpServer.DownloadIMGFileNew(deviceId, imageId)
                    + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token(), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as failure and nothing is written.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                // Creates the cache directory on first use. If that fails, opening the output
                // stream throws and the method returns false.
                dir.mkdirs();
            }
            InputStream input = conn.getInputStream();
            OutputStream output = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 at end of stream, and the > 0 test ends the loop there.
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
            } finally {
                // Closed before the rename so the whole body is written out before the file gets
                // its final name.
                output.close();
                input.close();
            }
            return temp.renameTo(file);
        } catch (Exception e) {
            L.e(TAG, "[下载图片][错误]" + e);
            // Removes a partly written temp file so a later attempt starts clean.
            temp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
