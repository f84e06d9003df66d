/*
 * Builds the custom info window for map markers in one of two modes, chosen by the marker's
 * attached object. In device mode the object is a list whose first element is a DeviceBean, and
 * the window shows its mark, name, group, time, temperature, battery, signal, state and a distance
 * line to a nearby point of interest. In point mode the object is a LatLng, and the window shows
 * the coordinates and a reverse-geocoded address and offers to save the spot. getInfoWindow
 * records the marker and mode, then initView inflates a fresh layout and binds it. Clicks on that
 * layout reach onClick, which forwards them to the IWindowClick listener using the marker and save
 * state recorded during the last bind.
 */
package com.brivoro.cattle.map.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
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

public class MarkerAddressAdapter implements AMap.InfoWindowAdapter, View.OnClickListener {


    /**
     * Receives navigation, track and save events; may be null, and every call through it is
     * guarded.
     */
    private IWindowClick iWindowClick;

    private String snippet;
    private String agentName;
    private LatLng latLng;
    /**
     * In device mode, element 0 is a DeviceBean and an optional element 1 is a PoiItem that is
     * already known; null selects point mode in initView.
     */
    private ArrayList<Object> beans=null;

    private LinearLayout ll_device_container;
    private TextView tv_device_num;
    private TextView tv_temperature;
    private ImageView img_battery;
    private ImageView img_net;
    private ImageView img_state;
    private TextView tv_name;
    private TextView tv_group;
    private TextView tv_state;
    private TextView tv_device_time;
    private TextView tv_distance;
    private LinearLayout ll_distance;
    private LinearLayout ll_navi;
    private LinearLayout ll_zuji;
    private Marker marker;

    /**
     * The listener is kept for the adapter's lifetime and shared by every window this adapter
     * builds.
     */
    public MarkerAddressAdapter(IWindowClick iWindowClick) {
        this.iWindowClick = iWindowClick;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // Both mode fields are cleared first so values from the previously shown marker cannot
        // decide the mode for this one.
        this.marker = marker;
        beans =null;
        point_LatLng =null;

        // The marker's object must be an ArrayList or a LatLng: initView reads point_LatLng
        // directly whenever beans is null.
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

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void initData(Marker marker) {
        latLng = marker.getPosition();
        snippet = marker.getSnippet();
        agentName = marker.getTitle();
    }

    private LinearLayout ll_point_container;
    private TextView tv_lng;
    private TextView tv_lat;
    private TextView tv_address;
    /**
     * Set only in point mode from the marker's object; initView reads it directly when beans is
     * null.
     */
    private LatLng point_LatLng=null;
    private ProgressBar progressBar;
    private ImageView img_love;
    private TextView tv_love_tips;
    private LinearLayout ll_love_address;
    /**
     * Filled by the reverse-geocode success callback and passed to loveAddress, so it holds
     * whatever that callback last stored when the call is made.
     */
    private String address="";
    /**
     * Taken from the marker snippet on each point-mode bind and read by onClick, so it reflects
     * the most recently shown window.
     */
    private boolean isSave=false;

    /**
     * A new view is inflated on every call and all view fields are rebound to it, so clicks and
     * async callbacks always target the latest window.
     */
    @NonNull
    private View initView() {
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
        ll_love_address.setOnClickListener(this);


        if (beans != null) {
            ll_device_container.setVisibility(View.VISIBLE);
            ll_point_container.setVisibility(View.GONE);
            final DeviceBean bean = (DeviceBean) beans.get(0);

            // Mark values 0 and -1 stand for "no mark" and show the shared default-value string
            // instead of a number.
            if (bean.mark == 0 || bean.mark == -1) {
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_device_num.setText(bean.mark + "");
            }



            // A two-element list carries a PoiItem that is already resolved, so the distance line
            // is built at once with no background search.
            if (beans.size() == 2) {


                if (beans.get(1) instanceof PoiItem) {

                    PoiItem poiItem = (PoiItem) beans.get(1);

                    LatLng poi_latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    // Case 0 falls through to case 3, so both use the bean's coordinates
                    // unchanged; any other value except -1 is first converted with
                    // Latlng84_To_Gcj02 before the direction is computed.
                    switch (bean.point_location) {
                        case 0:

                        case 3:
                            LatLng myLatLng = new LatLng(bean.latitude, bean.longitude);
                            String di = MapUtils.direction(poi_latLng, myLatLng);
                            // The POI's own getDistance value is shown in meters, while the
                            // direction text is computed separately from the POI position and the
                            // device position.
                            String distance = "距离 " + poiItem.getTitle() + " " + "约" + poiItem.getDistance() + "米";
                            tv_distance.setText(distance + "    " + di);
                            break;
                        case -1:
                            distance = "距离 " + poiItem.getTitle() + " " + "约" + poiItem.getDistance() + "米";
                            tv_distance.setText(distance);
                            break;


                        default:
                            double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                            myLatLng = new LatLng(doubles[0], doubles[1]);
                            di = MapUtils.direction(poi_latLng, myLatLng);
                            distance = "距离 " + poiItem.getTitle() + " " + "约" + poiItem.getDistance() + "米";
                            tv_distance.setText(distance + "    " + di);
                            break;

                    }

                    ll_distance.setVisibility(View.VISIBLE);

                }else {

                    // Without a known PoiItem, the distance line is filled later by setNearPoi's
                    // background search; for -1 the row is hidden and no search is started.
                    switch (bean.point_location) {
                        case 0:

                        case 3:
                            LatLng myLatLng = new LatLng(bean.latitude, bean.longitude);
                            setNearPoi(ll_distance, tv_distance, myLatLng, CamelApp.mInstance, bean);

                            break;
                        case -1:
                            ll_distance.setVisibility(View.GONE);
                            break;


                        default:
                            double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                            myLatLng = new LatLng(doubles[0], doubles[1]);
                            setNearPoi(ll_distance, tv_distance, myLatLng, CamelApp.mInstance, bean);

                            break;

                    }
                }

            } else {
                switch (bean.point_location) {
                    case 0:

                    case 3:
                        LatLng myLatLng = new LatLng(bean.latitude, bean.longitude);
                        setNearPoi(ll_distance, tv_distance, myLatLng, CamelApp.mInstance, bean);

                        break;
                    case -1:
                        ll_distance.setVisibility(View.GONE);
                        break;


                    default:
                        double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        myLatLng = new LatLng(doubles[0], doubles[1]);
                        setNearPoi(ll_distance, tv_distance, myLatLng, CamelApp.mInstance, bean);

                        break;

                }


            }


            if (!StringUtils.isEmpty(bean.nickname)) {
                tv_name.setText(bean.nickname);
                tv_name.setTextColor(CamelApp.mInstance.getResources().getColor(R.color.black));
            } else {
                tv_name.setText("无昵称");
                tv_name.setTextColor(CamelApp.context.getResources().getColor(R.color.text_gray_cc));
            }


            // The location timestamp is preferred, and updated_at is used only when it is empty;
            // both fields must be non-null for isEmpty to be called.
            if (!bean.location_timestamp.isEmpty()) {
                String time = DateUtils.utc2ZoomTimeDiffer(bean.location_timestamp);
                tv_device_time.setText(time);
            } else {
                String time = DateUtils.utc2ZoomTimeDiffer(bean.updated_at);
                tv_device_time.setText(time);
            }

            if (bean.room_name.isEmpty()) {
                tv_group.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_group.setText(bean.room_name + "");
            }


            // -1 means no reading, which leaves the layout's default text in place.
            if (bean.temperature != -1) {
                DecimalFormat df = new DecimalFormat("#.0");
                String temp = df.format(bean.temperature);
                // The "#.0" pattern has no required integer digit, so 0 would format as ".0",
                // which is why zero gets its own literal; 38.0 formats as "38.0" and shows
                // "38.0°C".
                if (bean.temperature == 0) {
                    tv_temperature.setText("0°C");
                } else {
                    tv_temperature.setText(temp + "°C");
                }
            }


            // -1 means no voltage reading, and the layout's default battery icon stays.
            if (bean.battery_voltage != -1) {
                int voltageResId = VoltageUtils.getVoltageResId(bean.battery_voltage);
                img_battery.setImageResource(voltageResId);
            }


            // Strength is grouped into four bands of eight (0–7, 8–15, 16–23, 24–31); for example
            // 12 selects icon_net_2, and values outside 0–31 other than -1 leave the default icon.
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

            if (bean.survive == 6) {//发情警告
                tv_state.setText("发情");
            } else {//正常
                tv_state.setText("正常");
            }



        }else {

            ll_device_container.setVisibility(View.GONE);
            ll_point_container.setVisibility(View.VISIBLE);

            tv_lat.setText(point_LatLng.latitude+"");
            tv_lng.setText(point_LatLng.longitude+"");

            // Binding a point also restyles the marker itself: it gets the big blue icon and its
            // title becomes "1".
            BitmapDescriptor markerIcon_blue = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker_big);
            marker.setIcon(markerIcon_blue);
            marker.setTitle("1");
            String snippet = marker.getSnippet();



            // The snippet must be non-null here; "SAVE" marks a position that is already saved,
            // and any other value counts as unsaved.
            if (snippet.equals("SAVE")){
                img_love.setImageResource(R.drawable.icon_map_love_selected);
                isSave=true;
                tv_love_tips.setText("位置已收藏");

            }else {
                img_love.setImageResource(R.drawable.icon_map_love_unselected);
                isSave=false;
                tv_love_tips.setText("收藏此位置");

            }

            // The address text and the progress bar are updated from the geocode callback, not
            // here.
            getAddress(point_LatLng,tv_address,progressBar);

            marker.hideInfoWindow();

            // An unsaved point is saved as soon as it is shown: the marker plays the grow
            // animation and loveAddress receives the current value of address.
            if (iWindowClick!=null){

                if (!isSave){

                    startGrowAnimation(marker);
                    iWindowClick.loveAddress(marker.getPosition(),address,marker);
                }

            }
        }



        return view;
    }

    /**
     * Dispatches clicks on the three buttons bound in initView; the marker argument is the one
     * recorded by the most recent getInfoWindow call.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.ll_navi:

                if (iWindowClick!=null){

                    iWindowClick.clickNavi(marker);
                }
                break;

            case R.id.ll_zuji:

                if (iWindowClick!=null){

                    iWindowClick.clickTracker(marker);
                }
                break;

            case R.id.ll_love_address:

                if (iWindowClick!=null){

                    // Saving is offered only while the bound point is not already saved, so
                    // repeated taps on a saved point send nothing.
                    if (!isSave){

                        //得到经纬度和地址
                        iWindowClick.loveAddress(marker.getPosition(),address,marker);

                    }


                }

                break;

        }

    }


    /**
     * Implemented by the map screen to act on info-window buttons; loveAddress receives the
     * marker's position, the resolved address text and the marker.
     */
    public interface IWindowClick {

        void clickNavi(Marker marker);

        void clickTracker(Marker marker);

        void loveAddress(LatLng latLng,String address,Marker marker);
    }


    /**
     * The search is centered on myLatLng, but the callback rebuilds the device position from bean
     * and point_location to compute the direction, in the same way initView does for a known
     * PoiItem.
     */
    private void setNearPoi(LinearLayout ll_distance,TextView tv_distance,LatLng myLatLng, Context context,DeviceBean bean) {
        POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
            @Override
            public void successPOI(PoiItem poiItem) {
                LatLng poi_latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                switch (bean.point_location) {
                    case 0:

                    case 3:
                        LatLng myLatLng = new LatLng(bean.latitude, bean.longitude);
                        String direction = MapUtils.direction(poi_latLng, myLatLng);
                        String distance = "距离 " + poiItem.getTitle() + " " + "约" + poiItem.getDistance() + "米";
                        tv_distance.setText(distance + "    " + direction);
                        break;
                    case -1:
                        distance = "距离 " + poiItem.getTitle() + " " + "约" + poiItem.getDistance() + "米";
                        tv_distance.setText(distance);
                        break;


                    default:
                        double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                        myLatLng = new LatLng(doubles[0], doubles[1]);
                        direction = MapUtils.direction(poi_latLng, myLatLng);
                        distance = "距离 " + poiItem.getTitle() + " " + "约" + poiItem.getDistance() + "米";
                        tv_distance.setText(distance + "    " + direction);
                        break;

                }

                ll_distance.setVisibility(View.VISIBLE);
            }

            @Override
            public void failedPOI() {

                // A failed search hides the distance row instead of showing stale or empty text.
                ll_distance.setVisibility(View.GONE);

            }
        }, myLatLng, context);
        // Runs on the shared thread pool so several windows' searches can proceed in parallel
        // instead of queueing on the serial executor.
        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


   /**
    * Shows the first reverse-geocode result's address and stores it in the address field; an empty
    * result or a failure shows "--", and both paths hide the progress bar.
    */
   private void getAddress(LatLng latLng, TextView tv_address, ProgressBar progressBar) {
               //经纬度转换成地址

       TencentRegeocodeTask.IRegeocodeTask iRegeocodeTask = new TencentRegeocodeTask.IRegeocodeTask() {
           @Override
           public void regeoCodeSuccess(ArrayList<CustomPoiItem> pois, int page) {
               if (pois.size() > 0) {
                   CustomPoiItem poi = pois.get(0);
                   tv_address.setText(poi.address+"");
                   address=poi.address;

               }else {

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
       // Requests page 1 for the given latitude and longitude; the listener updates the views
       // passed in, which belong to the window being bound.
       TencentRegeocodeTask task = new TencentRegeocodeTask(latLng.latitude, latLng.longitude, 1, iRegeocodeTask);
       task.getRegeocode();


   }

    /**
     * Scales the marker from 0 to full size on both axes over 500 ms at a constant rate; a null
     * marker is ignored.
     */
    private void startGrowAnimation(Marker growMarker) {
        if (null != growMarker) {
            Animation animation = new ScaleAnimation(0, 1, 0, 1);
            animation.setInterpolator(new LinearInterpolator());
            //整个动画所需要的时间
            animation.setDuration(500);
            //设置动画
            growMarker.setAnimation(animation);
            //开始动画
            growMarker.startAnimation();
        }
    }
}
