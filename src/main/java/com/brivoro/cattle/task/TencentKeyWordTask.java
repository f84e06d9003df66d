/*
 * Fetches keyword suggestions near a point from the Tencent place suggestion service, one page per
 * request. The constructor builds the full GET URL once, and doInBackground, or a direct
 * getKeyWord call, queues it through CallServer. The listener parses the reply with
 * JSONUtils.getNearPoi and calls keyWordSuccess with the page, or keyWordFailed on any error.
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

public class TencentKeyWordTask extends AsyncTask<Void, Void, Void> {
    private String url = "";
    /**
     * The host can be changed with the cattle.tencent.url system property, which is read once at
     * class load, so later changes have no effect.
     */
    public static final String KEYWORD_URL_ = System.getProperty("cattle.tencent.url", "https://apis.map.qq.com") + "/ws/place/v1/suggestion";
    private IKeyWordTask iKeyWordTask;

    private double lat;
    private double lng;
    private int page;
    private String keyword;
    private String city;

    public TencentKeyWordTask(double lat, double lng, int page, String keyword, String city, IKeyWordTask iKeyWordTask) {
        // City and keyword are URL-encoded because they may hold spaces or non-ASCII text; the
        // coordinates are appended raw as "lat,lng".
        this.url = KEYWORD_URL_ + "?region=" + Uri.encode(city);
        this.url = url + "&keyword=" + Uri.encode(keyword);
        this.url = url + "&location=" + String.valueOf(lat)+","+String.valueOf(lng);
        this.url = url + "&region_fix=0";//等于1时，仅按用户城市检索
        // Each request asks for up to 20 items, and page_index selects which block of 20 is
        // returned.
        this.url = url + "&page_size=20" ;
        this.url = url + "&page_index=" + String.valueOf(page);
        this.url = url + "&key=YOUR_TENCENT_MAP_KEY";
        this.url = url + "&output=json";

        this.lat = lat;
        this.lng = lng;
        this.page = page;
        this.keyword = keyword;
        this.city = city;
        this.iKeyWordTask = iKeyWordTask;
    }

    /**
     * Returns before the reply arrives whether called directly or from doInBackground.
     */
    public void getKeyWord() {
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        CallServer.getRequestInstance().add(null, 0, request, poiListener, false, false);
    }

    private HttpListener<String> poiListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // A non-200 code, a HEAD reply and a transport failure each end in keyWordFailed.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iKeyWordTask.keyWordFailed();
                } else {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                iKeyWordTask.keyWordFailed();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iKeyWordTask.keyWordFailed();
        }
    };

    /**
     * page is passed back so a caller with several pages in flight can place each result. If
     * keyWordSuccess itself throws, the catch also calls keyWordFailed.
     */
    private void handleData(String data) {
        try {
            JSONObject object = new JSONObject(data);
            ArrayList<CustomPoiItem> pois = JSONUtils.getNearPoi(object);
            iKeyWordTask.keyWordSuccess(pois, page);
        } catch (Exception e) {
            iKeyWordTask.keyWordFailed();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        getKeyWord();
        return null;
    }

    /**
     * The listener must be non-null because it is called without checks.
     */
    public interface IKeyWordTask {
        void keyWordSuccess(ArrayList<CustomPoiItem> pois, int page);

        void keyWordFailed();
    }
}
