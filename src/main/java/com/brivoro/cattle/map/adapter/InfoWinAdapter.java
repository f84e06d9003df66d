/*
 * Builds the info window for a device marker from the same payload layout: a DeviceBean at index 0
 * and an optional PoiItem at index 1. It never searches for a POI itself, so the nearby row
 * appears only when the payload carries one. It also shows the distance and direction from the
 * user's current location, read from the LeaAnder singleton, to the device. Button taps go to
 * IWindowClick with the marker from the latest getInfoWindow call.
 */
package com.brivoro.cattle.map.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

public class InfoWinAdapter implements AMap.InfoWindowAdapter, View.OnClickListener {
    /**
     * Application context, used for inflation and resources.
     */
    private Context mContext = CamelApp.context;
    private TextView tv_device_num, tv_round_distance, tv_round_direction, tv_distance;
    private LatLng latLng;
    private String agentName, snippet;
    /**
     * Payload taken from the marker; it is replaced only when the marker object is an ArrayList.
     */
    private ArrayList<Object> beans;

    private LinearLayout ll_navi, ll_zuji;
    private RelativeLayout rl_near;
    /**
     * Marker of the latest getInfoWindow call, used by onClick.
     */
    private Marker marker;

    private IWindowClick iWindowClick;

    public InfoWinAdapter(IWindowClick iWindowClick) {
        this.iWindowClick = iWindowClick;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        this.marker = marker;
        if (marker.getObject() instanceof ArrayList) {
            beans = (ArrayList<Object>) marker.getObject();
        }
        initData(marker);
        View infoWindow = initView();
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void initData(Marker marker) {
        latLng = marker.getPosition();
        snippet = marker.getSnippet();
        agentName = marker.getTitle();
    }

    @NonNull
    private View initView() {
        // A fresh view is inflated on each call, without a parent.
        View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.view_infowindow, null);
        ll_navi = infoWindow.findViewById(R.id.ll_navi);
        ll_zuji = infoWindow.findViewById(R.id.ll_zuji);
        rl_near = infoWindow.findViewById(R.id.rl_near);
        tv_device_num = infoWindow.findViewById(R.id.tv_device_num);
        tv_round_distance = infoWindow.findViewById(R.id.tv_round_distance);
        tv_round_direction = infoWindow.findViewById(R.id.tv_round_direction);
        tv_distance = infoWindow.findViewById(R.id.tv_des_distance);
        ll_navi.setOnClickListener(this);
        ll_zuji.setOnClickListener(this);
        //设备信息
        if (beans != null) {
            DeviceBean bean = (DeviceBean) beans.get(0);
            // Marks of 0 and -1 both show the default_value placeholder.
            if (bean.mark == 0 || bean.mark == -1) {
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_device_num.setText(bean.mark + "");
            }
            // The nearby row appears only when a precomputed PoiItem is present; no search is
            // started here.
            if (beans.size() == 2) {
                PoiItem poiItem = (PoiItem) beans.get(1);
                LatLng point = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                int device_point_location = bean.point_location;
                if (device_point_location == -1) {
                    //无效点
                    String strPoi = poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    // An invalid fix gives no usable device point, so the direction slot shows the
                    // default_value placeholder instead.
                    tv_round_distance.setText(strPoi);
                    tv_round_direction.setText(mContext.getResources().getText(R.string.default_value));
                } else {
                    LatLng start;
                    // Types 0 and 3 are used as stored; other types are converted to GCJ02 before
                    // they are compared.
                    if (device_point_location == 0 || device_point_location == 3) {
                        start = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        //其他定位类型需从WGS84转换为GCJ02
                        double[] latlng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        start = new LatLng(latlng[0], latlng[1]);
                    }
                    // Direction takes the POI first and the device second; for a POI titled A at
                    // 120 metres, the distance text is A 约120米.
                    String strDirection = MapUtils.direction(point, start);
                    String strPoi = poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_round_distance.setText(strPoi);
                    tv_round_direction.setText(strDirection);
                }

                rl_near.setVisibility(View.VISIBLE);
            } else {
                rl_near.setVisibility(View.GONE);
            }
            // The user's location may be missing, and the distance text then stays empty.
            LeaLocation myLocation = LeaAnder.instance().leaLocation;
            String destance = "";
            if (myLocation != null) {
                LatLng myLatLng = new LatLng(myLocation.lat, myLocation.lng);
                int device_point_location = bean.point_location;
                //无效点不计算距离
                if (device_point_location != -1) {
                    LatLng start;
                    if (device_point_location == 0 || device_point_location == 3) {
                        start = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        //其他定位类型需从WGS84转换为GCJ02
                        double[] latlng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        start = new LatLng(latlng[0], latlng[1]);
                    }
                    // MapUtils.distance is formatted by StringUtils.formatScaleUnit, then two
                    // spaces and the direction are appended, computed with the user first and the
                    // device second.
                    destance = StringUtils.formatScaleUnit(MapUtils.distance(myLatLng, start)) + "  ";
                    destance = destance + MapUtils.direction(myLatLng, start);
                }
            }
            // Always set, so an empty string clears the text when there is no user location or the
            // fix is invalid.
            tv_distance.setText(destance);
        }

        return infoWindow;
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons are wired to this listener; with a null callback, taps do nothing.
        switch (view.getId()) {
            case R.id.ll_navi:
                if (iWindowClick != null) {
                    iWindowClick.clickNavi(marker);
                }
                break;
            case R.id.ll_zuji:
                if (iWindowClick != null) {
                    iWindowClick.clickTracker(marker);
                }
                break;
        }
    }

    /**
     * Callbacks for the navigation and track buttons; each receives the marker shown last.
     */
    public interface IWindowClick {

        void clickNavi(Marker marker);

        void clickTracker(Marker marker);
    }
}
