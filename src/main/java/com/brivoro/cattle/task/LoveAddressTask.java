/*
 * Checks whether a map point matches one of the user's saved places and, on a match, looks up its
 * street address. doInBackground only queues a GET that carries the app token through CallServer.
 * addressListener parses the reply's "location" array into listAddress. dealAddress then compares
 * each entry with latLng after passing latLng through LatLngTransformUtils.gcj_To_84, and a hit
 * starts a TencentRegeocodeTask. The listener gets lovingAddressTask and later lovedAddressTask on
 * a match, or unloveAddessTask on a miss or any error.
 */
package com.brivoro.cattle.task;

import android.content.Context;
import android.os.AsyncTask;

import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoveAddressTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private LatLng latLng;
    /**
     * Optional; every call on it is null-checked, so a null listener simply drops all results.
     */
    private ILoveAddressTask iLoveAddressTask;

    public LoveAddressTask(Context context, LatLng latLng, ILoveAddressTask iLoveAddressTask) {
        this.context = context;
        this.latLng = latLng;
        this.iLoveAddressTask = iLoveAddressTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getListLoveAddress();
        return null;
    }

    /**
     * Only enqueues the request and returns, so the AsyncTask finishes before any reply; results
     * arrive later through addressListener.
     */
    public void getListLoveAddress() {
        String url = HttpServer.UserInfo();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, addressListener, false, false);
    }

    private HttpListener<String> addressListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply is parsed and any other code counts as a miss; a 200 reply to a
            // HEAD request carries no body and produces no callback.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    handleAddressData(jsonStr);
                }
            } else {
                if (iLoveAddressTask != null)
                    iLoveAddressTask.unloveAddessTask();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            if (iLoveAddressTask != null)
                iLoveAddressTask.unloveAddessTask();
        }
    };

    /**
     * Kept across calls and cleared at the start of each parse, so matching only sees places from
     * the latest reply.
     */
    private ArrayList<AddressLoveFenceBean> listAddress = new ArrayList<>();

    private void handleAddressData(String content) {
        try {
            listAddress.clear();
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("location")) {
                JSONArray jsonArray = jsonObject.optJSONArray("location");
                // Entries for which getAddressPoiBean returns null are skipped; an empty array
                // still reaches dealAddress and ends as a miss.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject location = jsonArray.optJSONObject(i);
                    AddressLoveFenceBean address = JSONUtils.getAddressPoiBean(location);
                    if (address != null) {
                        listAddress.add(address);
                    }
                }
                dealAddress();
            } else {
                if (iLoveAddressTask != null)
                    iLoveAddressTask.unloveAddessTask();
            }
        } catch (Exception e) {
            if (iLoveAddressTask != null)
                iLoveAddressTask.unloveAddessTask();
        }
    }

    private void dealAddress() {
        // Saved places are compared against the converted point, but the unconverted latLng is the
        // one later sent for the address lookup.
        double[] gpsLatLng = LatLngTransformUtils.gcj_To_84(latLng.latitude, latLng.longitude);
        LatLng gps = new LatLng(gpsLatLng[0], gpsLatLng[1]);
        boolean isSave = false;
        for (AddressLoveFenceBean address : listAddress) {
            LatLng addressLatLng = new LatLng(address.latitude, address.longitude);
            // A match needs both coordinates to be exactly equal as doubles, with no distance
            // tolerance, so a point differing only in a late digit counts as a miss.
            if (addressLatLng.longitude == gps.longitude) {
                // 判断是否相等
                if (address.latitude == gps.latitude) {
                    isSave = true;
                    break;
                }
            }
        }
        // lovingAddressTask fires at once, before the lookup starts, so the caller can show a
        // pending state until lovedAddressTask arrives.
        if (isSave) {
            if (iLoveAddressTask != null)
                iLoveAddressTask.lovingAddressTask();
            getAddress(latLng);
        } else {
            if (iLoveAddressTask != null)
                iLoveAddressTask.unloveAddessTask();
        }
    }

    /**
     * Calls getRegeocode directly instead of execute and asks for page 1. It reports the first
     * POI's address, or an empty string when the list is empty or the lookup fails, so each match
     * leads to one lovedAddressTask.
     */
    private void getAddress(LatLng latLng) {
        TencentRegeocodeTask.IRegeocodeTask iRegeocodeTask = new TencentRegeocodeTask.IRegeocodeTask() {
            @Override
            public void regeoCodeSuccess(ArrayList<CustomPoiItem> pois, int page) {
                String address = "";
                if (pois.size() > 0) {
                    CustomPoiItem poi = pois.get(0);
                    address = poi.address;
                }
                if (iLoveAddressTask != null)
                    iLoveAddressTask.lovedAddressTask(address);
            }

            @Override
            public void regeoCodeFailed() {
                if (iLoveAddressTask != null)
                    iLoveAddressTask.lovedAddressTask("");
            }
        };
        TencentRegeocodeTask tencentRegeocodeTask = new TencentRegeocodeTask(latLng.latitude, latLng.longitude, 1, iRegeocodeTask);
        tencentRegeocodeTask.getRegeocode();
    }

    /**
     * unloveAddessTask means no saved match or an error; lovingAddressTask followed by
     * lovedAddressTask means a match and its address.
     */
    public interface ILoveAddressTask {
        void lovingAddressTask();

        void lovedAddressTask(String addressPoi);

        void unloveAddessTask();
    }
}
