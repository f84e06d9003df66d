// Stand-in internal, not part of AMap's API: the web-service side of the AMap search stand-ins. It
// GETs a path of the backend stand-in (base URL from the system property cattle.amap.url, default
// http://127.0.0.1:8080/amap) with the query given and reads the JSON object it answers; it runs
// the request off the main thread and hands the outcome to the main looper.
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class StandInBackend {

    private static final int TIMEOUT_MS = 10000;

    private StandInBackend() {
    }

    public static String baseUrl() {
        return System.getProperty("cattle.amap.url", "http://127.0.0.1:8080/amap");
    }

    /** What to do with the answer: parse off the main thread, deliver on it. */
    public interface Call<T> {
        T parse(JSONObject json) throws JSONException;

        void deliver(T result, int rCode);
    }

    /** GETs base + path with the query on a new thread; call.deliver runs on the main looper. */
    public static <T> void getAsync(final String path, final Map<String, String> query, final Call<T> call) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                int code;
                try {
                    result = call.parse(get(path, query));
                    code = AMapException.CODE_AMAP_SUCCESS;
                } catch (AMapException e) {
                    code = e.getErrorCode();
                } catch (JSONException e) {
                    code = AMapException.CODE_AMAP_CLIENT_ERROR_PROTOCOL;
                }
                final T r = result;
                final int c = code;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        call.deliver(r, c);
                    }
                });
            }
        }, "amap-search").start();
    }

    /** GETs base + path with the query on this thread. */
    public static JSONObject get(String path, Map<String, String> query) throws AMapException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl() + path + "?" + encode(query));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new AMapException("HTTP " + status, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            throw new AMapException(String.valueOf(e.getMessage()), AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
        } catch (JSONException e) {
            throw new AMapException(String.valueOf(e.getMessage()), AMapException.CODE_AMAP_CLIENT_ERROR_PROTOCOL);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> query) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
