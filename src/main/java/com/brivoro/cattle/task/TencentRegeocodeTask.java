/*
 * Reverse-geocodes a point with the Tencent geocoder service and returns nearby POIs as
 * CustomPoiItem objects. The constructor builds the URL, and getRegeocode queues the GET, either
 * from doInBackground or when called directly, as LoveAddressTask does. The listener parses the
 * reply with JSONUtils.getRegeocodePoi and calls regeoCodeSuccess with the page, or
 * regeoCodeFailed.
 */
package com.brivoro.cattle.task;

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

public class TencentRegeocodeTask extends AsyncTask<Void, Void, Void> {
    private String url = "";
    /**
     * The host can be changed with the cattle.tencent.url system property, which is read once at
     * class load.
     */
    public static final String GEOCODERURL_ = System.getProperty("cattle.tencent.url", "https://apis.map.qq.com") + "/ws/geocoder/v1/";
    private IRegeocodeTask iRegeocodeTask;
    private double lat;
    private double lng;
    private int page;

    public TencentRegeocodeTask(double lat, double lng, int page, IRegeocodeTask iRegeocodeTask) {
        this.url = GEOCODERURL_ + "?location=" + String.valueOf(lat) + "," + String.valueOf(lng);
        this.url = url + "&key=YOUR_TENCENT_MAP_KEY";
        // Asks the service to include POIs along with the address.
        this.url = url + "&get_poi=1";
        // page_size, page_index and policy are sub-options inside the one poi_options parameter,
        // so they are joined with ';' instead of '&'. Page 1 gives
        // poi_options=radius=5000;page_size=20;page_index=1;policy=2.
        this.url = url + "&poi_options=radius=5000";
        this.url = url + ";page_size=20";
        this.url = url + ";page_index=" + String.valueOf(page);
        this.url = url + ";policy=2";
        this.url = url + "&output=json";

        this.lat = lat;
        this.lng = lng;
        this.page = page;
        this.iRegeocodeTask = iRegeocodeTask;
    }

    public void getRegeocode() {
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.addHeader("charset", "gbk");
        CallServer.getRequestInstance().add(null, 0, request, regeocoderListener, false, false);
    }

    private HttpListener<String> regeocoderListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // A non-200 code, a HEAD reply and a transport failure each end in regeoCodeFailed.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    iRegeocodeTask.regeoCodeFailed();
                } else {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                iRegeocodeTask.regeoCodeFailed();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            iRegeocodeTask.regeoCodeFailed();
        }
    };

    /**
     * Success is reported even when the parsed list is empty; LoveAddressTask then falls back to
     * an empty address.
     */
    private void handleData(String data) {
        try {
            JSONObject object = new JSONObject(data);
            ArrayList<CustomPoiItem> pois = JSONUtils.getRegeocodePoi(object);
            iRegeocodeTask.regeoCodeSuccess(pois, page);
        } catch (Exception e) {
            iRegeocodeTask.regeoCodeFailed();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        getRegeocode();
        return null;
    }

    /**
     * regeoCodeSuccess receives the page from the constructor, and the listener must be non-null
     * because it is called without checks.
     */
    public interface IRegeocodeTask {
        void regeoCodeSuccess(ArrayList<CustomPoiItem> pois, int page);

        void regeoCodeFailed();
    }
}
