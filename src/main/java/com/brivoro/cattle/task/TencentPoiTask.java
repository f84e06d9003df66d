/*
 * Searches the Tencent place search service for a keyword within 5000 m of a point, nearest first,
 * 20 results per page. The constructor builds the GET URL, and doInBackground or a direct getPoi
 * call queues it. The listener parses the reply with JSONUtils.getNearPoi and calls poiSuccess
 * with the page, or poiFailed.
 */
package com.brivoro.cattle.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class TencentPoiTask extends AsyncTask<Void, Void, Void> {
    private String url = "";
    /**
     * The host can be changed with the cattle.tencent.url system property, which is read once when
     * the class loads.
     */
    public static final String POIURL_ = System.getProperty("cattle.tencent.url", "https://apis.map.qq.com") + "/ws/place/v1/search";
    private IPoiTask iPoiTask;

    private double lat;
    private double lng;
    private int page;
    private String keyword;

    public TencentPoiTask(double lat, double lng, int page, String keyword, IPoiTask iPoiTask) {
        // Limits results to a 5000 m circle; for lat 39.9 and lng 116.4 the value is
        // nearby(39.9,116.4,5000). Only the keyword is URL-encoded.
        this.url = POIURL_ + "?boundary=nearby(" + String.valueOf(lat) + "," + String.valueOf(lng) + ",5000)";
        this.url = url + "&keyword=" + Uri.encode(keyword);
        this.url = url + "&page_size=20";
        this.url = url + "&page_index=" + String.valueOf(page);
        // Sorting by distance makes page 1 hold the 20 closest matches.
        this.url = url + "&orderby=_distance";
        this.url = url + "&key=YOUR_TENCENT_MAP_KEY";
        this.url = url + "&output=json";
        this.lat = lat;
        this.lng = lng;
        this.page = page;
        this.keyword = keyword;
        this.iPoiTask = iPoiTask;
    }

    public void getPoi() {
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        CallServer.getRequestInstance().add(null, 0, request, poiListener, false, false);
    }

    private HttpListener<String> poiListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // A non-200 code, a HEAD reply and a transport failure each end in poiFailed.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iPoiTask.poiFailed();
                } else {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                iPoiTask.poiFailed();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iPoiTask.poiFailed();
        }
    };

    /**
     * Uses the same parser as the keyword task, so both replies are read in one shape; any parse
     * error becomes poiFailed, including an error thrown from poiSuccess.
     */
    private void handleData(String data) {
        try {
            JSONObject object = new JSONObject(data);
            ArrayList<CustomPoiItem> pois = JSONUtils.getNearPoi(object);
            iPoiTask.poiSuccess(pois, page);
        } catch (Exception e) {
            iPoiTask.poiFailed();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        getPoi();
        return null;
    }

    /**
     * The listener must be non-null because it is called without checks.
     */
    public interface IPoiTask {
        void poiSuccess(ArrayList<CustomPoiItem> pois, int page);

        void poiFailed();
    }
}
