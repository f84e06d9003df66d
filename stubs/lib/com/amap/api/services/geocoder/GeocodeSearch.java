// Stand-in for AMap's GeocodeSearch (the AMap search SDK, a web service): answers from the backend
// stand-in's place table. getFromLocationAsyn GETs {cattle.amap.url}/regeo?lat=..&lng=..&radius=..
// off the main thread and calls onRegeocodeSearched on the main looper with the address and places
// (nearest first) and rCode 1000, or with a null result and an AMapException client code on failure.
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInBackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        StandInBackend.getAsync("/regeo", params(query), new StandInBackend.Call<RegeocodeResult>() {
            @Override
            public RegeocodeResult parse(JSONObject json) throws JSONException {
                return new RegeocodeResult(address(json));
            }

            @Override
            public void deliver(RegeocodeResult result, int rCode) {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, rCode);
                }
            }
        });
    }

    private static Map<String, String> params(RegeocodeQuery query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        LatLonPoint p = query.getPoint();
        params.put("lat", String.valueOf(p.getLatitude()));
        params.put("lng", String.valueOf(p.getLongitude()));
        params.put("radius", String.valueOf(query.getRadius()));
        return params;
    }

    private static RegeocodeAddress address(JSONObject json) throws JSONException {
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress(json.optString("formatted_address", null));
        address.setProvince(json.optString("province", ""));
        address.setCity(json.optString("city", ""));
        address.setDistrict(json.optString("district", ""));
        List<PoiItem> pois = new ArrayList<PoiItem>();
        JSONArray array = json.optJSONArray("pois");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                PoiItem poi = new PoiItem(o.optString("id"),
                        new LatLonPoint(o.getDouble("lat"), o.getDouble("lng")),
                        o.optString("name"), o.optString("address"));
                poi.setDistance((int) Math.round(o.optDouble("distance", -1)));
                pois.add(poi);
            }
        }
        address.setPois(pois);
        return address;
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
