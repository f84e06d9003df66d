/*
 * Supplies the custom info window that AMap shows when a marker is tapped, and routes taps inside
 * that window back to the host through IWindowClick. getInfoWindow records the marker and its
 * attached object, copies position, snippet and title, then inflates a fresh layout and fills it.
 * A marker whose object is an ArrayList gets the device panel (number, name, group, time,
 * temperature, battery, signal, state and a nearby-place line), a marker with snippet "Location"
 * gets the coordinate panel, and a marker with snippet "Point" is handed straight to the host for
 * editing. The view fields are overwritten on each inflation, so they always refer to the window
 * inflated last.
 */
package com.brivoro.cattle.map.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.task.TencentRegeocodeTask;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.FormatStrUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.VoltageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The same instance serves every marker on the map, so all per-marker state below is reset or
 * overwritten at the start of each getInfoWindow call.
 */
public class MakerWinHandAdapter implements AMap.InfoWindowAdapter, View.OnClickListener {

    private ImageView img_state;
    private LinearLayout ll_device_container;
    private TextView tv_device_num;
    private TextView tv_temperature;
    private ImageView img_net;
    private ImageView img_battery;
    private TextView tv_name;
    private TextView tv_group;
    private TextView tv_state;
    private TextView tv_device_time;
    private LinearLayout ll_distance;
    private TextView tv_distance;
    private LinearLayout ll_navi;
    private LinearLayout ll_zuji;
    /**
     * Device payload taken from the marker object: element 0 is cast to DeviceBean and an optional
     * element 1 may hold a PoiItem, so the nearest place is already known.
     */
    private ArrayList<Object> beans = null;
    /**
     * Last marker whose window was built; onClick reports this marker to the host.
     */
    private Marker marker;
    private LatLng point_LatLng = null;
    private LinearLayout ll_point_container;
    private TextView tv_lng;
    private TextView tv_lat;
    /**
     * Host callbacks; every call site checks for null, so the adapter also works without a
     * listener.
     */
    private IWindowClick iWindowClick;
    private LatLng latLng;
    private String snippet;
    private String agentName;

    public MakerWinHandAdapter(IWindowClick iWindowClick) {
        this.iWindowClick = iWindowClick;
    }

    /**
     * beans and point_LatLng are cleared first so that a marker with neither payload type does not
     * show the previous marker's data. initData runs before inflation, and initView() fills the
     * views only after every findViewById has run.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        this.marker = marker;
        beans = null;
        point_LatLng = null;
        if (marker.getObject() instanceof ArrayList) {
            beans = (ArrayList<Object>) marker.getObject();
        }
        if (marker.getObject() instanceof LatLng) {
            point_LatLng = (LatLng) marker.getObject();
        }
        initData(marker);
        View view = initView();
        return view;
    }

    /**
     * Inflates a new layout on every call, using the application instance as the inflater context,
     * looks up all child views, and wires the track, navigate and edit buttons to this adapter
     * before filling them.
     */
    @NonNull
    private View initView() {
        View view = LayoutInflater.from(CamelApp.mInstance).inflate(R.layout.marker_info_window_hand, null);
        ll_device_container = (LinearLayout) view.findViewById(R.id.ll_device_container);
        tv_device_num = (TextView) view.findViewById(R.id.tv_device_num);
        tv_temperature = (TextView) view.findViewById(R.id.tv_temperature);
        img_net = (ImageView) view.findViewById(R.id.img_net);
        img_battery = (ImageView) view.findViewById(R.id.img_battery);

        img_state = (ImageView) view.findViewById(R.id.img_state);

        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_group = (TextView) view.findViewById(R.id.tv_group);
        tv_state = (TextView) view.findViewById(R.id.tv_state);
        tv_device_time = (TextView) view.findViewById(R.id.tv_device_time);

        ll_distance = (LinearLayout) view.findViewById(R.id.ll_distance);
        tv_distance = (TextView) view.findViewById(R.id.tv_distance);


        ll_navi = (LinearLayout) view.findViewById(R.id.ll_navi);
        ll_zuji = (LinearLayout) view.findViewById(R.id.ll_zuji);
        ll_navi.setOnClickListener(this);
        ll_zuji.setOnClickListener(this);

        ll_point_container = (LinearLayout) view.findViewById(R.id.ll_point_container);
        tv_lng = (TextView) view.findViewById(R.id.tv_lng);
        tv_lat = (TextView) view.findViewById(R.id.tv_lat);
        view.findViewById(R.id.ll_editor).setOnClickListener(this);
        // Must come last: the overload reads the view fields assigned just above.
        initView(view);
        return view;
    }

    /**
     * Returning null here leaves getInfoWindow's full custom view in charge of the whole window.
     */
    @Override
    public View getInfoContents(Marker marker) {

        return null;
    }

    /**
     * Keeps the marker's position, snippet and title in fields.
     */
    private void initData(Marker marker) {
        latLng = marker.getPosition();
        snippet = marker.getSnippet();
        agentName = marker.getTitle();
    }

    // Fills the inflated window from the marker's device data or point position
    private void initView(View view) {

        // The device branch wins over the snippet checks, so a marker carrying an ArrayList never
        // reaches the "Location" or "Point" cases.
        if (beans != null) {

            ll_device_container.setVisibility(View.VISIBLE);
            ll_point_container.setVisibility(View.GONE);

            DeviceBean bean = (DeviceBean) beans.get(0);

            // Both 0 and -1 fall back to the default placeholder string instead of a number.
            if (bean.mark != 0 && bean.mark != -1) {
                tv_device_num.setText(bean.mark + "");
            } else {
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            }

            // A two-element list with a PoiItem second lets the distance line be built at once;
            // any other shape triggers an asynchronous nearby-place lookup through setNearPoi.
            if (beans.size() == 2) {
                if (beans.get(1) instanceof PoiItem) {
                    PoiItem poiItem = (PoiItem) beans.get(1);
                    // Local latLng shadows the field and holds the POI position used as the first
                    // argument to MapUtils.direction.
                    LatLng latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());

                    int point_location = bean.point_location;
                    if (point_location != -1) {
                        LatLng deviceLatLng;

                        // point_location 0 or 3 uses the stored coordinates as they are; any other
                        // value except -1 passes them through Latlng84_To_Gcj02 first. The same
                        // rule is repeated in each distance branch and in setNearPoi.
                        if (point_location == 0 || point_location == 3) {
                            deviceLatLng = new LatLng(bean.latitude, bean.longitude);
                        } else {
                            double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                            deviceLatLng = new LatLng(doubles[0], doubles[1]);
                        }

                        String dir = MapUtils.direction(latLng, deviceLatLng);
                        // The distance line shows the POI title and its distance in metres; the
                        // direction text is appended only when the device has a usable location.
                        String s = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                        tv_distance.setText(s + "    " + dir);
                    } else {
                        String s = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                        tv_distance.setText(s);
                    }
                    ll_distance.setVisibility(View.VISIBLE);
                } else {
                    int point_location = bean.point_location;
                    if (point_location != -1) {
                        LatLng deviceLatLng;

                        if (point_location == 0 || point_location == 3) {
                            deviceLatLng = new LatLng(bean.latitude, bean.longitude);
                        } else {
                            double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                            deviceLatLng = new LatLng(doubles[0], doubles[1]);
                        }

                        setNearPoi(ll_distance, tv_distance, deviceLatLng, CamelApp.mInstance, bean);
                    } else {
                        ll_distance.setVisibility(View.GONE);
                    }
                }
            } else {
                int point_location = bean.point_location;
                if (point_location != -1) {
                    LatLng deviceLatLng;

                    if (point_location == 0 || point_location == 3) {
                        deviceLatLng = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        deviceLatLng = new LatLng(doubles[0], doubles[1]);
                    }
                    setNearPoi(ll_distance, tv_distance, deviceLatLng, CamelApp.mInstance, bean);
                } else {
                    ll_distance.setVisibility(View.GONE);
                }
            }

            if (!StringUtils.isEmpty(bean.nickname)) {
                tv_name.setText(bean.nickname);
                tv_name.setTextColor(CamelApp.mInstance.getResources().getColor(R.color.black));
            } else {
                tv_name.setText("无昵称");
                tv_name.setTextColor(CamelApp.context.getResources().getColor(R.color.text_gray_cc));
            }

            // The location timestamp is preferred; updated_at is the fallback when it is an empty
            // string.
            if (!bean.location_timestamp.isEmpty()) {
                String str = DateUtils.utc2ZoomTimeDiffer(bean.location_timestamp);
                tv_device_time.setText(str);
            } else {
                String str = DateUtils.utc2ZoomTimeDiffer(bean.updated_at);
                tv_device_time.setText(str);
            }

            if (bean.room_name.isEmpty()) {
                tv_group.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_group.setText(bean.room_name + "");
            }

            // -1 leaves the temperature as inflated. The zero case is special because "#.0"
            // formats 0 as ".0"; for example 36.54 becomes "36.5°C" while 0 becomes "0°C".
            if (bean.temperature != -1) {
                DecimalFormat df = new DecimalFormat("#.0");
                String format = df.format(bean.temperature);
                if (bean.temperature == 0) {
                    tv_temperature.setText(0 + "°C");
                } else {
                    tv_temperature.setText(format + "°C");
                }
            }

            // -1 leaves the battery icon as inflated; other voltages are mapped by VoltageUtils.
            if (bean.battery_voltage != -1) {
                img_battery.setImageResource(VoltageUtils.getVoltageResId(bean.battery_voltage));
            }
            // Values are split into four bands of eight over 0..31, for example 10 gives
            // icon_net_2. Values outside that range, other than -1, leave the icon unchanged.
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
            // Only the value 6 selects the first label; every other value shows the second.
            if (bean.survive == 6) {
                tv_state.setText("发情");
            } else {
                tv_state.setText("正常");
            }
        } else if (marker.getSnippet().equals("Location")) {
            ll_device_container.setVisibility(View.GONE);
            ll_point_container.setVisibility(View.VISIBLE);

            // Both coordinates are shown to eight decimal places.
            String lat_string = FormatStrUtils.formatDouble(marker.getPosition().latitude, "#.00000000");
            String lng_string = FormatStrUtils.formatDouble(marker.getPosition().longitude, "#.00000000");

            tv_lat.setText(lat_string);
            tv_lng.setText(lng_string);
        } else if (marker.getSnippet().equals("Point")) {
            // The window is hidden and the marker handed to the host, so the view returned for
            // this snippet is never shown in its filled state.
            marker.hideInfoWindow();
            if (iWindowClick != null) {
                iWindowClick.editorSavePointMarker(marker);
            }
        }
    }

    /**
     * Each button reports the marker stored by the last getInfoWindow call, not necessarily the
     * one whose window was tapped if several were built.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_zuji:
                if (iWindowClick != null) {
                    iWindowClick.clickTracker(marker);
                }
                break;
            case R.id.ll_navi:
                if (iWindowClick != null) {
                    iWindowClick.clickNavi(marker);
                }
                break;
            case R.id.ll_editor:
                if (iWindowClick != null) {
                    // The coordinate text views go along so the host can read or update the shown
                    // latitude and longitude.
                    iWindowClick.clickEditorMarker(marker, tv_lng, tv_lat);
                }
                break;
        }
    }

    /**
     * Starts a nearby-POI search around the device position on the shared thread pool, so several
     * lookups can run at once. The callbacks write to the views passed in as parameters, so a
     * result always lands in the window that asked for it, even after a newer window has replaced
     * the fields.
     */
    private void setNearPoi(final LinearLayout ll_distance, final TextView tv_distance, final LatLng myLatLng, Context context, final DeviceBean bean) {
        POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
            @Override
            public void successPOI(PoiItem poiItem) {
                LatLng latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());

                // Repeats the coordinate rule from initView to produce the direction text once the
                // POI arrives.
                int point_location = bean.point_location;
                if (point_location != -1) {
                    LatLng deviceLatLng;

                    if (point_location == 0 || point_location == 3) {
                        deviceLatLng = new LatLng(bean.latitude, bean.longitude);
                    } else {
                        double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        deviceLatLng = new LatLng(doubles[0], doubles[1]);
                    }
                    String dir = MapUtils.direction(latLng, deviceLatLng);
                    String s = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_distance.setText(s + "    " + dir);
                } else {
                    String s = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_distance.setText(s);
                }
                ll_distance.setVisibility(View.VISIBLE);
            }

            @Override
            public void failedPOI() {
                ll_distance.setVisibility(View.GONE);
            }
        }, myLatLng, context);
        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reverse-geocodes a position and writes the first result's address into tv_address, or "--"
     * when the list is empty or the request fails. The progress bar is hidden on both paths.
     */
    private void getAddress(LatLng latLng, final TextView tv_address, final ProgressBar progressBar) {
        TencentRegeocodeTask.IRegeocodeTask iRegeocodeTask = new TencentRegeocodeTask.IRegeocodeTask() {
            @Override
            public void regeoCodeSuccess(ArrayList<CustomPoiItem> tencentPoiItems, int coordinate) {
                if (tencentPoiItems.size() > 0) {
                    CustomPoiItem poi = tencentPoiItems.get(0);
                    tv_address.setText(poi.address + "");
                } else {
                    tv_address.setText("--");
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void regeoCodeFailed() {
                progressBar.setVisibility(View.GONE);
                tv_address.setText("--");
            }
        };

        // The third argument, 1, is passed through to TencentRegeocodeTask unchanged.
        TencentRegeocodeTask tencentRegeocodeTask = new TencentRegeocodeTask(latLng.latitude, latLng.longitude, 1, iRegeocodeTask);
        tencentRegeocodeTask.getRegeocode();
    }

    /**
     * Host actions raised by the window: open the track view, start navigation, save-edit a
     * "Point" marker, and edit a marker's shown coordinates.
     */
    public interface IWindowClick {
        void clickTracker(Marker marker);

        void clickNavi(Marker marker);

        void editorSavePointMarker(Marker marker);

        void clickEditorMarker(Marker marker, TextView tv_lng, TextView tv_lat);
    }
}
