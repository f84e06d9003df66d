/*
 * Builds the custom AMap info window shown when a marker is tapped, choosing between two panels by
 * the type of object attached to the marker. A list whose first element is a DeviceBean fills the
 * device panel: number, name, group, time, temperature, battery, signal, status and a nearby place
 * with direction. A LatLng fills the point panel: coordinates plus an address fetched by reverse
 * geocoding. The nearby place comes either ready-made as the list's second element or from an
 * asynchronous POIAroundTask that fills the view later. Clicks on the navigation and track rows go
 * to IWindowClick along with the marker most recently passed to getInfoWindow.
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
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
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
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.VoltageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * One instance serves every marker, so the per-marker fields are overwritten on each getInfoWindow
 * call and always describe the last window built.
 */
public class MakerWinAdapter implements AMap.InfoWindowAdapter, View.OnClickListener {

    private IWindowClick iWindowClick;
    /**
     * Set in getInfoWindow and read by onClick, so a click reports whichever marker's window was
     * built last.
     */
    private Marker marker;
    private LatLng latLng;
    private String snippet;
    private String agentName;
    /**
     * Exactly one of beans and point_LatLng is filled per call; initView picks the panel by
     * testing beans for null, so point_LatLng must be set whenever beans is not.
     */
    private ArrayList<Object> beans = null;
    private LatLng point_LatLng = null;


    /**
     * Callbacks the host screen supplies to react to the two action rows of the device panel.
     */
    public static interface IWindowClick {
        void clickTracker(Marker marker);

        void clickNavi(Marker marker);
    }


    /**
     * The listener may be null, in which case onClick ignores taps.
     */
    public MakerWinAdapter(IWindowClick iWindowClick) {
        this.iWindowClick = iWindowClick;
    }

    /**
     * Returns a whole new view on every call rather than reusing one, so each window gets freshly
     * inflated widgets.
     */
    @Override
    public View getInfoWindow(Marker marker) {

        // Both fields are cleared first so data from a previously shown marker cannot leak into
        // this window.
        this.marker = marker;
        beans = null;
        point_LatLng = null;

        // A marker object that is an ArrayList is assumed to hold a DeviceBean at index 0 and
        // optionally a PoiItem at index 1.
        if (marker.getObject() instanceof ArrayList) {
            beans = (ArrayList<Object>) marker.getObject();
        }

        if (marker.getObject() instanceof LatLng) {
            point_LatLng = (LatLng) marker.getObject();

        }

        // Runs before initView because initView may overwrite the marker's title with "1", and
        // agentName must hold the original title.
        initData(marker);

        View view = initView();


        return view;
    }

    /**
     * getInfoWindow already supplies the complete window, so no separate contents view is given
     * here.
     */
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


        // Inflated with the application instance as context and no parent, so it does not depend
        // on an activity.
        View view = LayoutInflater.from(CamelApp.mInstance).inflate(R.layout.marker_info_window_cattle, null);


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


        // This adapter handles both taps itself and routes them by view id in onClick.
        ll_navi.setOnClickListener(this);
        ll_zuji.setOnClickListener(this);


        ll_point_container = (LinearLayout) view.findViewById(R.id.ll_point_container);

        tv_lng = (TextView) view.findViewById(R.id.tv_lng);
        tv_lat = (TextView) view.findViewById(R.id.tv_lat);
        tv_address = (TextView) view.findViewById(R.id.tv_address);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        img_love = (ImageView) view.findViewById(R.id.img_love);
        tv_love_tips = (TextView) view.findViewById(R.id.tv_love_tips);

        ll_love_address = (LinearLayout) view.findViewById(R.id.ll_love_address);


        // A non-null list means a device marker; otherwise the point panel is shown and
        // point_LatLng is used.
        if (beans != null) {
            ll_device_container.setVisibility(View.VISIBLE);
            ll_point_container.setVisibility(View.GONE);

            // A mark of 0 or -1 shows the default placeholder string instead of a number.
            DeviceBean bean = (DeviceBean) beans.get(0);
            //num
            if (bean.mark == 0 || bean.mark == -1) {
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_device_num.setText(bean.mark + "");
            }



            // With a ready PoiItem at index 1 the distance text is built at once with no network
            // lookup; any other second element falls back to an asynchronous nearby search.
            if (beans.size() == 2) {
                if (beans.get(1) instanceof PoiItem) {
                    PoiItem poiItem = (PoiItem) beans.get(1);


                    LatLng origin = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());

                    // A point_location of -1 means no usable device position, so the direction
                    // suffix is dropped and only the place name and distance are shown.
                    if (bean.point_location != -1) {
                        //赋值偏移
                        LatLng myLatLng;
                        if (bean.point_location == 0 || bean.point_location == 3) {
                            //高德
                            myLatLng = new LatLng(bean.latitude, bean.longitude);

                        } else {
                            //84
                            double[] latLngGcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                            myLatLng = new LatLng(latLngGcj02[0], latLngGcj02[1]);
                        }


                        // The direction is computed from the POI to the device, after the device
                        // coordinates have been brought into the same form used for the map (0 or
                        // 3 used as-is, others converted).
                        String di = MapUtils.direction(origin, myLatLng);
                        String title = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                        tv_distance.setText(title + "    " + di);
                    } else {
                        String title = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                        tv_distance.setText(title);
                    }
                    ll_distance.setVisibility(View.VISIBLE);

                } else {

                    // Same coordinate selection as above, but here a -1 location hides the
                    // distance row because there is nothing to search around.
                    if (bean.point_location != -1) {
                        //赋值偏移
                        LatLng myLatLng;
                        if (bean.point_location == 0 || bean.point_location == 3) {
                            //高德
                            myLatLng = new LatLng(bean.latitude, bean.longitude);

                        } else {
                            //84
                            double[] latLngGcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                            myLatLng = new LatLng(latLngGcj02[0], latLngGcj02[1]);
                        }

                        setNearPoi(ll_distance, tv_distance, myLatLng, CamelApp.mInstance, bean);
                    } else {

                        ll_distance.setVisibility(View.GONE);

                    }

                }
            } else {


                // Single-element list: the nearby place is always looked up asynchronously when
                // the device has a location.
                if (bean.point_location != -1) {
                    //赋值偏移
                    LatLng myLatLng;
                    if (bean.point_location == 0 || bean.point_location == 3) {
                        //高德
                        myLatLng = new LatLng(bean.latitude, bean.longitude);

                    } else {
                        //84
                        double[] latLngGcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        myLatLng = new LatLng(latLngGcj02[0], latLngGcj02[1]);
                    }

                    setNearPoi(ll_distance, tv_distance, myLatLng, CamelApp.mInstance, bean);
                } else {

                    ll_distance.setVisibility(View.GONE);
                }


            }


            //nick name
            if (!StringUtils.isEmpty(bean.nickname)) {
                tv_name.setText(bean.nickname);
                tv_name.setTextColor(CamelApp.mInstance.getResources().getColor(R.color.black));
            } else {
                tv_name.setText("无昵称");
                tv_name.setTextColor(CamelApp.context.getResources().getColor(R.color.text_gray_cc));
            }
            //device time
            if (!bean.location_timestamp.isEmpty()) {
                // The location timestamp is preferred; updated_at is used only when it is empty.
                String time = DateUtils.utc2ZoomTimeDiffer(bean.location_timestamp);
                tv_device_time.setText(time);

            } else {
                String time = DateUtils.utc2ZoomTimeDiffer(bean.updated_at);
                tv_device_time.setText(time);
            }


            //room name
            if (bean.room_name.isEmpty()) {
                // An empty room name shows the default placeholder; otherwise the name is shown as
                // given.
                tv_group.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_group.setText(bean.room_name + "");
            }
            // temperature
            if (bean.temperature != -1) {
                // The pattern "#.0" has no required integer digit, so 0.5 formats as ".5" and 0.0
                // as ".0"; 36.0 formats as "36.0". A value of -1 skips the temperature entirely
                // and leaves the layout's default text.
                DecimalFormat df = new DecimalFormat("#.0");
                String t = df.format(bean.temperature);
                // Zero is special-cased so it reads "0°C" instead of ".0°C".
                if (bean.temperature == 0.0) {
                    tv_temperature.setText("0" + "°C");
                } else {
                    tv_temperature.setText(t + "°C");
                }

            }


            // battery
            if (bean.battery_voltage != -1) {
                // -1 marks a missing reading; in that case the battery icon from the layout is
                // kept.
                double battery_voltage = bean.battery_voltage;
                img_battery.setImageResource(VoltageUtils.getVoltageResId(battery_voltage));
            }
            // net
            if (bean.signal_strength != -1) {
                double net = bean.signal_strength;//CSQ值，信号强度
                // The four ranges cover 0 through 31 with no overlap, e.g. 12 selects icon_net_2;
                // any value outside them, such as 99, leaves the layout's default icon.
                if (net >= 0 && net <= 7) {
                    //弱
                    img_net.setImageResource(R.drawable.icon_net_1);

                }
                if (net >= 8 && net <= 15) {
                    //一般
                    img_net.setImageResource(R.drawable.icon_net_2);

                }

                if (net >= 16 && net <= 23) {
                    //较好
                    img_net.setImageResource(R.drawable.icon_net_3);

                }

                if (net >= 24 && net <= 31) {
                    //强
                    img_net.setImageResource(R.drawable.icon_net_4);

                }
            }

            // Only survive equal to 6 gets the alternative status label; every other value shows
            // the normal one.
            if (bean.survive == 6) {
                tv_state.setText("发情");
            } else {

                tv_state.setText("正常");
            }


        } else {
            // Point marker: the device panel is hidden and the plain coordinates are shown exactly
            // as stored on the marker.
            ll_device_container.setVisibility(View.GONE);
            ll_point_container.setVisibility(View.VISIBLE);

            tv_lat.setText(point_LatLng.latitude+"");
            tv_lng.setText(point_LatLng.longitude+"");

            // Building the window also changes the marker itself, giving it the blue icon and the
            // title "1" each time it is shown.
            BitmapDescriptor descriptor_blue = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker);
            marker.setIcon(descriptor_blue);
            marker.setTitle("1");
            // The address arrives later through a callback; until then the progress bar in the
            // layout stays visible.
            getAddress(point_LatLng, tv_address, progressBar);


        }


        return view;
    }


    private TextView tv_device_num, tv_temperature, tv_name, tv_group, tv_state, tv_device_time, tv_distance;
    private LinearLayout ll_navi, ll_zuji, ll_device_container, ll_distance;
    private ImageView img_net, img_battery, img_state;


    private LinearLayout ll_point_container,ll_love_address;


    private TextView tv_lat, tv_lng, tv_address,tv_love_tips;

    private ProgressBar progressBar;

    private ImageView img_love;


    /**
     * Only the two rows registered in initView reach here; any other id falls through the switch
     * doing nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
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
     * The callbacks keep the views passed in, so results land in the window inflated for this call
     * even if the marker's window has since been rebuilt.
     */
    private void setNearPoi(LinearLayout ll_distance, TextView tv_distance, LatLng myLatLng, Context context, DeviceBean bean) {
        POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
            @Override
            public void successPOI(PoiItem poiItem) {


                // Repeats the synchronous PoiItem branch of initView so that async and preloaded
                // results render the same text.
                LatLng origin = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());

                if (bean.point_location != -1) {
                    //赋值偏移
                    LatLng myLatLng;
                    if (bean.point_location == 0 || bean.point_location == 3) {
                        //高德
                        myLatLng = new LatLng(bean.latitude, bean.longitude);

                    } else {
                        //84
                        double[] latLngGcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        myLatLng = new LatLng(latLngGcj02[0], latLngGcj02[1]);
                    }

                    String di = MapUtils.direction(origin, myLatLng);
                    String title = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_distance.setText(title + "    " + di);
                } else {
                    String title = "距离 " + poiItem.getTitle() + " 约" + poiItem.getDistance() + "米";
                    tv_distance.setText(title);
                }
                // The row is shown only after a POI arrives; on failure it stays hidden.
                ll_distance.setVisibility(View.VISIBLE);

            }

            @Override
            public void failedPOI() {
                ll_distance.setVisibility(View.GONE);
            }
        }, myLatLng, context);
        // Runs on the shared thread pool, so several windows' lookups can be in flight at the same
        // time rather than queued one after another.
        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Reverse-geocodes a dropped point and writes the first result's address into the given view.
     */
    private void getAddress(LatLng latLng, TextView tv_address, ProgressBar progressBar) {


        TencentRegeocodeTask.IRegeocodeTask iRegeocodeTask = new TencentRegeocodeTask.IRegeocodeTask() {
            @Override
            public void regeoCodeSuccess(ArrayList<CustomPoiItem> poiItems, int rCode) {

                // An empty result list is treated like a failure and shows "--".
                if (poiItems.size() > 0) {
                    CustomPoiItem poiItem = poiItems.get(0);
                    tv_address.setText(poiItem.address + "");
                } else {
                    tv_address.setText("--");
                }
                progressBar.setVisibility(View.GONE);


            }

            @Override
            public void regeoCodeFailed() {

                // Both outcomes hide the progress bar, so the spinner never stays up after a
                // response.
                progressBar.setVisibility(View.GONE);
                tv_address.setText("--");
            }
        };
        // Coordinates are passed as stored on the marker, with latitude first.
        TencentRegeocodeTask tencentRegeocodeTask = new TencentRegeocodeTask(latLng.latitude, latLng.longitude, 1, iRegeocodeTask);
        tencentRegeocodeTask.getRegeocode();


    }

}
