/*
 * Builds the info window AMap shows for an animal-device marker and passes its navigation and
 * track button taps to a callback. The marker's ArrayList payload holds a DeviceBean at index 0
 * and, optionally, a PoiItem at index 1. getInfoWindow inflates a new view and fills it from them.
 * When there is no PoiItem, an asynchronous POI search fills or hides the nearby-place row after
 * the view has been returned. onClick acts on the marker from the latest getInfoWindow call.
 */
package com.brivoro.cattle.map.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.VoltageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AnimalWinAdapter implements AMap.InfoWindowAdapter, View.OnClickListener {

    private TextView tv_device_num, tv_temperature;
    private ImageView img_net, img_battery, img_state;
    private TextView tv_name, tv_device_time, tv_distance;
    private LinearLayout ll_distance, ll_navi, ll_zuji;
    private LatLng latLng;
    private String agentName, snippet;
    /**
     * Payload taken from the marker: index 0 must be a DeviceBean, and when the size is 2, index 1
     * is a PoiItem for the nearby-place row.
     */
    private ArrayList<Object> beans;
    /**
     * Marker of the latest getInfoWindow call; onClick passes it to the callback.
     */
    private Marker marker;

    private IWindowClick iWindowClick;

    public AnimalWinAdapter(IWindowClick iWindowClick) {
        this.iWindowClick = iWindowClick;
    }

    /**
     * Because this returns a full view, AMap uses it as the whole window and does not consult
     * getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        this.marker = marker;
        // Only an ArrayList payload replaces beans; the cast is unchecked, so element types are
        // checked only when they are read below.
        if (marker.getObject() instanceof ArrayList) {
            beans = (ArrayList<Object>) marker.getObject();
        }
        initData(marker);
        View view = initView();
        return view;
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
        // A new view is inflated on each call, with no parent, so nothing from an earlier window
        // is reused.
        View view = LayoutInflater.from(CamelApp.mInstance).inflate(R.layout.marker_animal_window_cattle, null);
        tv_device_num = view.findViewById(R.id.tv_device_num);
        tv_temperature = view.findViewById(R.id.tv_temperature);
        img_net = view.findViewById(R.id.img_net);
        img_battery = view.findViewById(R.id.img_battery);
        img_state = view.findViewById(R.id.img_state);
        tv_name = view.findViewById(R.id.tv_name);
        tv_device_time = view.findViewById(R.id.tv_device_time);
        ll_distance = view.findViewById(R.id.ll_distance);
        tv_distance = view.findViewById(R.id.tv_distance);
        ll_navi = view.findViewById(R.id.ll_navi);
        ll_zuji = view.findViewById(R.id.ll_zuji);
        ll_navi.setOnClickListener(this);
        ll_zuji.setOnClickListener(this);
        // Without a payload, the inflated layout is returned with its default texts and icons.
        if (beans != null) {
            DeviceBean bean = (DeviceBean) beans.get(0);
            // A mark of 0 or -1 means there is no number to show, so the default_value placeholder
            // is used.
            if (bean.mark == 0 || bean.mark == -1) {
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_device_num.setText(bean.mark + "");
            }
            //判断是否显示附近信息
            if (beans.size() == 2) {
                //显示附近标点信息
                PoiItem poiItem = (PoiItem) beans.get(1);
                LatLng point = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                int device_point_location = bean.point_location;
                // -1 marks an invalid fix, so only the POI name and distance are shown; with no
                // reliable device point there is no direction.
                if (device_point_location == -1) {
                    //无效定位
                    String strPoi = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_distance.setText(strPoi);
                } else {
                    LatLng start;
                    // Types 0 and 3 are used as stored; every other type goes through the
                    // WGS84-to-GCJ02 conversion before it is compared with the POI.
                    if (device_point_location == 0 || device_point_location == 3) {
                        start = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        //其他定位类型需从WGS84转换为GCJ02
                        double[] latlng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        start = new LatLng(latlng[0], latlng[1]);
                    }
                    // Direction takes the POI first and the device second; a POI titled A at 120
                    // metres gives 距离 A 约120米, then four spaces and the direction.
                    String strDirection = MapUtils.direction(point, start);
                    String strPoi = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    strPoi = strPoi + "    " + strDirection;
                    tv_distance.setText(strPoi);
                }
                ll_distance.setVisibility(View.VISIBLE);

            } else {
                // No POI in the payload: an invalid fix hides the row, and any other fix starts a
                // search around the device's map coordinate.
                int device_point_location = bean.point_location;
                if (device_point_location == -1) {
                    ll_distance.setVisibility(View.GONE);
                } else {
                    LatLng start;
                    if (device_point_location == 0 || device_point_location == 3) {
                        start = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        //其他定位类型需从WGS84转换为GCJ02
                        double[] latlng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        start = new LatLng(latlng[0], latlng[1]);
                    }
                    // Asynchronous: the view is returned before the search finishes, and the
                    // callback later fills or hides the row on this same view.
                    setNearPoi(ll_distance, tv_distance, start, CamelApp.mInstance, bean);
                }

            }
            // An empty nickname shows the 无昵称 placeholder in gray instead of black.
            if (!StringUtils.isEmpty(bean.nickname)) {
                tv_name.setText(bean.nickname);
                tv_name.setTextColor(CamelApp.mInstance.getResources().getColor(R.color.black));
            } else {
                tv_name.setText("无昵称");
                tv_name.setTextColor(CamelApp.context.getResources().getColor(R.color.text_gray_cc));
            }

            // The location timestamp is preferred, and updated_at is used when it is empty.
            if (!bean.location_timestamp.isEmpty()) {
                String time = DateUtils.utc2ZoomTimeDiffer(bean.location_timestamp);
                tv_device_time.setText(time);
            } else {
                String time = DateUtils.utc2ZoomTimeDiffer(bean.updated_at);
                tv_device_time.setText(time);
            }

            if (bean.temperature != -1) {
                DecimalFormat df = new DecimalFormat("#.0");
                String temp = df.format(bean.temperature);
                // The #.0 pattern has an optional integer digit, so 0 would print as .0; zero is
                // therefore written as 0°C, while 36.0 prints as 36.0°C.
                if (bean.temperature != 0) {
                    tv_temperature.setText(temp + "°C");
                } else {
                    tv_temperature.setText("0°C");
                }
            }
            // -1 means no voltage reading; otherwise VoltageUtils picks the battery drawable for
            // the voltage.
            if (bean.battery_voltage != -1) {
                img_battery.setImageResource(VoltageUtils.getVoltageResId(bean.battery_voltage));
            }
            // Signal strength falls into four icons in steps of eight: 20 is in 16 to 23 and shows
            // icon_net_3, and values outside 0 to 31 keep the default icon.
            if (bean.signal_strength != -1) {
                if (bean.signal_strength >= 0 && bean.signal_strength <= 7) {
                    img_net.setImageResource(R.drawable.icon_net_1);
                }
                if (bean.signal_strength >= 8 && bean.signal_strength <= 15) {
                    img_net.setImageResource(R.drawable.icon_net_2);
                }
                if (bean.signal_strength >= 16 && bean.signal_strength <= 23) {
                    img_net.setImageResource(R.drawable.icon_net_3);
                }
                if (bean.signal_strength >= 24 && bean.signal_strength <= 31) {
                    img_net.setImageResource(R.drawable.icon_net_4);
                }
            }
        }

        return view;
    }

    /**
     * Routes the two button taps to the callback, passing the marker stored by the latest
     * getInfoWindow call.
     */
    @Override
    public void onClick(View view) {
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
     * The callback writes to the row views passed in, not to the fields, so a late result lands on
     * the window that started the search.
     */
    private void setNearPoi(LinearLayout ll_distance, TextView tv_distance, LatLng myLatLng, Context context, DeviceBean bean) {
        // THREAD_POOL_EXECUTOR lets the search run in parallel with other AsyncTasks instead of
        // waiting on the serial default executor.
        POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
            @Override
            public void successPOI(PoiItem poiItem) {
                LatLng point = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                int device_point_location = bean.point_location;
                if (device_point_location == -1) {
                    //无效定位
                    String strPoi = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_distance.setText(strPoi);
                } else {
                    LatLng start;
                    if (device_point_location == 0 || device_point_location == 3) {
                        start = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        //其他定位类型需从WGS84转换为GCJ02
                        double[] latlng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        start = new LatLng(latlng[0], latlng[1]);
                    }
                    String strDirection = MapUtils.direction(point, start);
                    String strPoi = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    strPoi = strPoi + "    " + strDirection;
                    tv_distance.setText(strPoi);
                }
                ll_distance.setVisibility(View.VISIBLE);
            }

            @Override
            public void failedPOI() {
                // No result hides the row entirely.
                ll_distance.setVisibility(View.GONE);
            }
        }, myLatLng, context);
        // 开始poi搜索
        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface IWindowClick {

        void clickNavi(Marker marker);

        void clickTracker(Marker marker);
    }
}
