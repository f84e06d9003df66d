/*
 * Reverse-geocodes one point with the AMap search SDK and reports the POI with the smallest
 * distance among those returned. The constructor stores the point, and doInBackground starts an
 * asynchronous query with this object as its listener. The SDK later calls onRegeocodeSearched,
 * which calls successPOI or failedPOI once.
 */
package com.brivoro.cattle.task;

import android.content.Context;
import android.os.AsyncTask;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.brivoro.cattle.utils.StringUtils;

import java.util.List;

public class POIAroundTask extends AsyncTask<Void, Void, Void> implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * 搜索的结点
     */
    private LatLonPoint latLonPoint;
    /**
     * Search radius for RegeocodeQuery, in meters.
     */
    public static final int DISTANCE = 3000;
    private Context activity;
    private IPOIAroundTask ipoiAroundTask;
    private GeocodeSearch geocoderSearch;

    /**
     * latLng must be non-null because its fields are read here at once.
     */
    public POIAroundTask(IPOIAroundTask ipoiAroundTask, LatLng latLng, Context activity) {
        this.ipoiAroundTask = ipoiAroundTask;
        this.latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        getPoi();
        return null;
    }

    /**
     * 获取poi
     */
    public void getPoi() {
        // getFromLocationAsyn returns right away, so doInBackground ends before the result arrives
        // in onRegeocodeSearched.
        if (latLonPoint != null) {
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, DISTANCE, GeocodeSearch.AMAP);
            geocoderSearch = new GeocodeSearch(activity);
            // 设置监听回调
            geocoderSearch.setOnGeocodeSearchListener(this);
            // 发送异步请求
            geocoderSearch.getFromLocationAsyn(query);
        }
    }

    /**
     * 逆地理编码回调，取距离最近的POI
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Failure is reported for a non-success code, a missing address or formatted address, and
        // an empty POI list; the listener is called without a null check, so it must be supplied.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                List<PoiItem> poiItems = result.getRegeocodeAddress().getPois();
                if (poiItems != null && poiItems.size() > 0) {
                    // Distances are gathered in list order and the index from
                    // StringUtils.getMinIndex selects the POI. With distances [120, 45, 300], the
                    // POI reported is the one at whatever index that helper returns.
                    int[] indexs = new int[poiItems.size()];
                    for (int i = 0; i < poiItems.size(); i++) {
                        PoiItem poiItem = poiItems.get(i);
                        indexs[i] = poiItem.getDistance();
                    }
                    int index = StringUtils.getMinIndex(indexs);
                    PoiItem poiItem = poiItems.get(index);
                    ipoiAroundTask.successPOI(poiItem);
                } else {
                    ipoiAroundTask.failedPOI();
                }
            } else {
                ipoiAroundTask.failedPOI();
            }
        } else {
            ipoiAroundTask.failedPOI();
        }
    }


    /**
     * This task only sends reverse queries, so this callback is left empty.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }


    public interface IPOIAroundTask {
        void successPOI(PoiItem poiItem);

        void failedPOI();
    }
}
