/*
 * Shows a map that guides the user from the phone's position to one device passed in through the
 * intent, with a marker, a straight line between the two points, a distance and direction readout
 * and spoken prompts. initView builds the views, may prompt for GPS, starts speech and starts
 * location updates; initData reads the device, then creates the map and its marker. Each location
 * fix redraws the line and the readout, and the first fix also moves the camera and speaks a
 * summary. The fields data, latLngP, curLatLng and aMap are shared by these steps, and onDestroy
 * releases the map, speech, location client and GPS listeners.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.map.adapter.InfoWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.opengl.LineOverLay;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.ui.widgets.dialog.PermissionDialog;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.TTSController;
import com.trycatch.mysnackbar.Prompt;
import com.trycatch.mysnackbar.TSnackbar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marker taps are handled by onMarkerClick, and the toolbar's back arrow is handled by
 * leftImgClick; the two right-hand toolbar callbacks do nothing.
 */
public class NaviMapActivity extends BaseActivity implements AMap.OnMarkerClickListener, ToolBarClick {

    public static final String TAG = "[NaviMapActivity.class]";
    public static final String DATA = "DATA";

    private static final int REQUEST_CODE = 0x0110;
    /**
     * Request code used by initPermission and matched in onRequestPermissionsResult, so a repeated
     * request lands in the same branch.
     */
    private static final int REQUEST_CODE_PERMISSION = 0x0111;

    private TextView tv_map_normal, tv_map_tile, tv_distance, tv_mark, tv_direction;
    private ImageButton btn_loc;

    private ImageView img_map_orign_switcher, img_map_marker_switcher, img_map_location_switcher;
    private ImageView img_zoom_in, img_zoom_out;

    private DeviceBean data;

    private AMap aMap;
    private MapView mapView;
    private MarkerOptions markerOption;
    private ArrayList<Marker> markers = new ArrayList<>();
    private InfoWinAdapter infoWinAdapter;
    private MyLocationStyle myLocationStyle;
    /**
     * True means the camera follows the user with myLocationType(3) and a tilted view; false means
     * the view is fitted to show both the user and the device. btn_loc flips it.
     */
    private boolean isMapRotate = true;//地图旋转状态    默认是旋转状态
    /**
     * Read and flipped only by changeMapStyle, which keeps the switcher icon in step with the map
     * type.
     */
    private boolean isVector = true;//判断当前类型：矢量或者是：栅格    true：矢量  false：栅格

    /**
     * Device position in map coordinates, set once by addMarkersToMap and read by the distance,
     * direction and marker code.
     */
    LatLng latLngP = null;
    private int selectId = 0;
    /**
     * Makes sure the camera move and the spoken summary happen on the first valid fix only.
     */
    private boolean isFirstLocation = true;
    /**
     * Last fix that is not (0,0); null until the first such fix arrives.
     */
    private LatLng curLatLng = null;
    private AMapLocationClient locationClient = null;
    private AMapLocationChangedListener mAmapLocationListener = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * lineOverLay is the line on screen; preLineOverLay keeps the one before it so that
     * addRouteLayer can remove it on the next update.
     */
    private LineOverLay lineOverLay, preLineOverLay;


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_map_navi);
        setToolBar();

        // Assigned before mapView.onCreate runs, so the map picks up the offline cache directory
        // when it is created.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        //获取地图控件引用
        mapView = (MapView) findViewById(R.id.map);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);

        tv_map_normal = (TextView) findViewById(R.id.tv_map_normal);
        tv_map_normal.setOnClickListener(this);
        tv_map_tile = (TextView) findViewById(R.id.tv_map_tile);
        tv_map_tile.setOnClickListener(this);
        btn_loc = (ImageButton) findViewById(R.id.btn_loc);
        btn_loc.setOnClickListener(this);
        tv_mark = (TextView) findViewById(R.id.tv_mark);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_direction = (TextView) findViewById(R.id.tv_direction);
        img_map_orign_switcher = (ImageView) findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) findViewById(R.id.img_map_marker_switcher);
        // The marker and location switchers are hidden and get no click listener, so clickListener
        // never sees them.
        img_map_marker_switcher.setVisibility(View.GONE);
        img_map_location_switcher = (ImageView) findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);
        img_zoom_out = (ImageView) findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);


        // Only shows a dialog when GPS is off; setup continues either way.
        alertNaviGPS();

        // Speech starts here and is released in onDestroy; the first valid fix uses it to speak.
        TTSController.ttsController.startSpeaking();

        // Location updates start before any device data is read, which is why the location
        // callback checks data for null.
        initAMapLocation();

        locationPermission();
    }


    /**
     * The confirm button opens the system GPS settings; the dialog has no cancel handling of its
     * own here.
     */
    private void alertNaviGPS() {
        if (!NetWorkUtils.isGpsOpen(activity)) {
            NormalDialog dialog = NormalDialog.createDialog(activity);
            NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
                @Override
                public void clickConfirm() {
                    NetWorkUtils.openGPSWindow(activity);
                }
            };
            dialog.setListener(clickListener);
            dialog.setTitle("温馨提示");
            dialog.setContent("为了更好的体验导航服务\r\n请开启手机GPS");
            dialog.setButton("确认");
            dialog.show();
        }
    }

    @Override
    protected void initToolBar() {
        // Back-arrow drawable plus the title; leftImgClick finishes the activity.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "导航", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }


    @Override
    protected void initData() {
        // Without this extra, the map, the marker and data are never set up. The location
        // callbacks still run but ignore fixes while data is null.
        if(getIntent().hasExtra("ActionRequest-DATA")) {
            // Extra key is the literal "ActionRequest-DATA"; the stored object must be a
            // serializable DeviceBean or the cast throws.
            data =  (DeviceBean)getIntent().getSerializableExtra("ActionRequest-DATA");
            initMap();
            initNaviView(data);
        }
    }


    private void initNaviView(DeviceBean data) {
        // Concatenating with an empty string turns mark into text whatever its type.
        tv_mark.setText(""+data.mark);
    }


    @Override
    protected void clickListener(View v) {
        // Handles clicks on the views given this as their click listener in initView.
        switch (v.getId()) {
            case R.id.tv_map_normal:
                // The normal/satellite pair only restyles its two halves; it does not change
                // isVector, so the icon switcher may then show the opposite state.
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
                tv_map_normal.setTextColor(getResources().getColor(R.color.white));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
                tv_map_tile.setTextColor(getResources().getColor(R.color.black));

                break;
            case R.id.tv_map_tile:
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_white);
                tv_map_normal.setTextColor(getResources().getColor(R.color.black));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_blue);
                tv_map_tile.setTextColor(getResources().getColor(R.color.white));

                break;

            case R.id.btn_loc:
                try {
                    // First press: location type 0 and a camera that fits both the user and the
                    // device with 400 px padding. Second press: camera centered on curLatLng at
                    // zoom 18, tilt 30, bearing 0, and type 3 follow mode.
                    if (isMapRotate) {
                        aMap.setMyLocationStyle(myLocationStyle.myLocationType(0));
                        // Uses the raw device coordinates, without the conversion applied in
                        // addMarkersToMap.
                        LatLng latLng = new LatLng(data.latitude,data.longitude);
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        builder.include(curLatLng); builder.include(latLng);
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 400);
                        changeCamera(cameraUpdate);
                        isMapRotate = false;
                    } else {
                        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curLatLng, 18, 30, 0)));
                        aMap.setMyLocationStyle(myLocationStyle.myLocationType(3));
                        isMapRotate = true;
                    }
                } catch (Exception e) {
                    L.i(e.getMessage());
                    Map<String, String> map_value = new HashMap<String, String>();
                    map_value.put("exception", e.getMessage());
                    MobclickAgent.onEvent(this, "861683078navi", map_value);
                }
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
        }
    }

    /**
     * isOut true raises the zoom level by 2, which enlarges the map: 16 becomes 18. false lowers
     * it: 16 becomes 14. The change is animated.
     */
    private void zoomMapStyle(boolean isOut) {
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom += 2.0f;
        } else {
            zoom -= 2.0f;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * With isDefault true it applies the current isVector without changing it. With false it flips
     * it: vector (NAVI type) goes to satellite and back, and the icon is updated each time.
     */
    private void changeMapStyle(boolean isDefault) {
        if (isDefault) {//默认点击
            if (isVector) {
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            }
        } else {
            if (isVector) {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                isVector = false;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                isVector = true;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            }
        }
    }


    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }


    /**
     * Moves the camera at once, without the animation used for zooming.
     */
    private void changeCamera(CameraUpdate update) {
        aMap.moveCamera(update);
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // Guard so a second call neither fetches the map again nor adds a second marker.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
            addMarkersToMap();
        }
    }

    private void setUpMap() {
        //设置默认定位按钮是否显示，非必需设置。
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);

        // isVector starts true, so this applies MAP_TYPE_NAVI, and the segmented control is then
        // styled as "normal".
        changeMapStyle(true);
        tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
        tv_map_normal.setTextColor(getResources().getColor(R.color.white));
        tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
        tv_map_tile.setTextColor(getResources().getColor(R.color.black));

        // If the style setup throws, the map still works, but without the custom location style
        // and without the marker-click listener, which is registered last.
        try {
            //自定义系统定位小蓝点
            setupLocationStyle();
        } catch (Exception e) {
        }
    }


    private void setupLocationStyle() {
        // 自定义系统定位蓝点
        myLocationStyle = new MyLocationStyle();
        // The map first gets the default style, then type 0 is applied. btn_loc later switches
        // between 0 and 3 on this same object.
        aMap.setMyLocationStyle(myLocationStyle);

        aMap.setMyLocationStyle(myLocationStyle.myLocationType(0));
        aMap.setOnMarkerClickListener(this);
    }

    /**
     * 往地图上添加marker
     */
    private void addMarkersToMap() {
        //如果不是原始坐标，则转换为高德地图在国内坐标系
        int point_location = data.point_location;
        // point_location 0 or 3 is used as-is; any other value is run through Latlng84_To_Gcj02
        // first. The result is always stored in latLngP.
        if(point_location == 0 || point_location == 3)
        {
            latLngP = new LatLng(data.latitude,data.longitude);
        }
        else {
            double[] dl = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude,data.longitude);
            latLngP = new LatLng(dl[0],dl[1]);
        }

        // The POI lookup runs asynchronously, and the marker is only added in its callback. On
        // success the snippet names the nearby POI with its distance and direction; on failure the
        // snippet is empty. The marker is added in both cases.
        POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
            @Override
            public void successPOI(PoiItem poiItem) {
                LatLng origin = new LatLng(poiItem.getLatLonPoint().getLatitude(),
                        poiItem.getLatLonPoint().getLongitude());
                // Direction is measured from the POI toward the device, so the text describes
                // where the device lies relative to that landmark.
                String di = MapUtils.direction(origin, latLngP);
                String tips = "距离["+poiItem.getTitle()+"]\n约"+poiItem.getDistance()+"米 "+di;
                //设备标记图标
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_camel);
                markerOption = new MarkerOptions().icon(bitmapDescriptor).position(latLngP).title("设备号 "+data.mark).snippet(tips).draggable(false);
                Marker marker = aMap.addMarker(markerOption);
                // A centered anchor puts the icon's middle on the device position.
                marker.setAnchor(0.5f,0.5f);
                // Attaches the device bean so whoever handles the marker can get its data back.
                marker.setObject(data);
                marker.showInfoWindow();
                markers.add(marker);
            }

            @Override
            public void failedPOI() {
                //设备标记图标
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_camel);
                markerOption = new MarkerOptions().icon(bitmapDescriptor).position(latLngP).title("设备号 "+data.mark).snippet("").draggable(false);
                Marker marker = aMap.addMarker(markerOption);
                marker.setAnchor(0.5f,0.5f);
                marker.setObject(data);
                marker.showInfoWindow();
                markers.add(marker);
            }
        }, latLngP, activity);
        // Runs on the thread-pool executor so it does not wait behind other AsyncTasks on the
        // serial executor.
        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
    }

    /**
     * Redraws a two-point line from the given fix to the device. The old line is removed, the one
     * before that is removed too, and the old line becomes preLineOverLay.
     */
    private void addRouteLayer(LatLng locationLatLng) {
        if (lineOverLay != null){
            if (preLineOverLay != null){
                preLineOverLay.remove();
            }
            preLineOverLay = lineOverLay;
            lineOverLay.remove();
        }
        
        // Each fix gets a fresh overlay, so with one-second fixes the line is rebuilt about once a
        // second.
        lineOverLay = new LineOverLay(aMap);
        List<LatLng> latLngs = new ArrayList<LatLng>();
        latLngs.add(locationLatLng);
        LatLng latLng ;
        int point_location = data.point_location;
        // Same conversion rule as addMarkersToMap, so the line ends where the marker sits.
        if(point_location == 0 || point_location ==3){
            latLng = new LatLng(data.latitude,data.longitude);
        }else{
            double[] dl = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude,data.longitude);
            latLng = new LatLng(dl[0],dl[1]);
        }

        latLngs.add(latLng);
        lineOverLay.add(latLngs);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }


    private LocationManager manager;

    /**
     * Two location sources are set up. The system LocationManager is used only for GPS status and
     * NMEA listeners, while AMapLocationClient supplies the fixes the screen uses. Each part runs
     * at most once because of its null check.
     */
    private void initAMapLocation() {
        if (manager == null) {
            /// 高德
            mAmapLocationListener = new AMapLocationChangedListener();
            manager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
            // With enabledOnly true, only enabled providers count; the result may be null if none
            // fits.
            String best = manager.getBestProvider(getCriteria(), true);
            if (ActivityCompat.checkSelfPermission(CamelApp.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(CamelApp.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
            // Failures here, for example a missing permission or a null provider, are swallowed so
            // setup can go on.
            try {
                manager.getLastKnownLocation(best);
            } catch (Exception e) {
            }
            try {
                // Both listeners are removed again in onDestroy, inside the same kind of try.
                manager.addGpsStatusListener(gpsStatusListener);
                manager.addNmeaListener(nmeaListener);
            } catch (Exception e) {
            }
        }

        if (locationClient == null) {
            locationClient = new AMapLocationClient(activity);
            requestAmapLocation();
        }
    }

    @NonNull
    private Criteria getCriteria() {
        // Fine accuracy with altitude, low power, no cost, and no speed or bearing needed.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // 设置是否要求速度
        criteria.setSpeedRequired(false);

        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);

        // 设置是否需要方位信息
        criteria.setBearingRequired(false);

        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(true);

        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    private void requestAmapLocation() {
        /// 高德
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔，单位毫秒
        locationOption.setInterval(1000);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
        // The listener is attached right after startLocation; stopLocation and onDestroy in
        // onDestroy end the updates.
        locationClient.setLocationListener(mAmapLocationListener);
    }

    /// gps状态监听
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                // 定位启动
                case GpsStatus.GPS_EVENT_STARTED:
                    L.e("DRUID_APP_MAP_LOCATION_NAVI","【GPS状态监听】定位启动");
                    break;
                // 卫星状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // 获取当前状态
                    GpsStatus gpsStatus = manager.getGpsStatus(null);
                    // 获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    // Logs getMaxSatellites, the upper bound the status can hold, not the number
                    // of satellites in view.
                    L.e("DRUID_APP_MAP_LOCATION_NAVI","【GPS状态监听】卫星状态改变:" +maxSatellites+"颗");
                    break;
                // 定位结束
                case GpsStatus.GPS_EVENT_STOPPED:
                    L.i("DRUID_APP_MAP_LOCATION_NAVI","【GPS状态监听】定位结束");
                    break;
            }
        }
    };

    /**
     * nmea回调接口
     * 时间戳  、  NMEA信息字符串
     */
    private GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        // Registered with the LocationManager but handles no data.
        @Override
        public void onNmeaReceived(long timestamp, String s) {
        }
    };


    /**
     * 监听回调
     */
    private class AMapLocationChangedListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Fixes are dropped until initData has set data, since the line and the readout both
            // need the device position.
            if (null != aMapLocation && data != null) {
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // A fix at exactly (0,0) is treated as no fix, and the user is told to grant the
                // GPS permission. curLatLng and the line stay as they were.
                if (latLng.latitude == 0 && latLng.longitude == 0)
                {
                    alertSetting();
                }
                else {
                    curLatLng = latLng;

                    addRouteLayer(latLng);
                    setNaviView(latLng);
                    if (isFirstLocation) {
                        // Same view as btn_loc's follow mode: zoom 18, tilt 30, bearing 0 centered
                        // on the user.
                        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curLatLng, 18, 30, 0)));
                        isFirstLocation = false;

                        // Distance from the device's latLngP to this fix, formatted by
                        // formatScaleUnit; direction is from the user toward the device.
                        String dis = StringUtils.formatScaleUnit(MapUtils.distance(latLngP, latLng));
                        String direction = MapUtils.direction(latLng, latLngP);
                        direction += "度。";
                        // Built before the POI lookup and final, so both callbacks speak the same
                        // sentence.
                        final String text = String.format("定位成功，当前距离目标%s,%s",dis,direction);
                        LatLng sLatLng;
                        int point_location = data.point_location;
                        // Recomputes the same point as latLngP for use inside the anonymous
                        // callback.
                        if (point_location == 0 || point_location == 3) {
                            sLatLng = new LatLng(data.latitude, data.longitude);
                        } else {
                            double[] dl = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                            sLatLng = new LatLng(dl[0], dl[1]);
                        }

                        // Both callbacks speak text, so the spoken summary always waits for the
                        // POI lookup to finish, whatever its result.
                        POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                            @Override
                            public void successPOI(PoiItem poiItem) {
                                LatLng origin = new LatLng(poiItem.getLatLonPoint().getLatitude(),
                                        poiItem.getLatLonPoint().getLongitude());
                                String di = MapUtils.direction(origin, sLatLng);
                                String s = "骆驼距离["+poiItem.getTitle()+"]\n约"+poiItem.getDistance()+"米 \n"+di+"度";
                                // 播放定位点诱导播放
                                TTSController.ttsController.playText(text);
                            }

                            @Override
                            public void failedPOI() {
                                // 播放定位点诱导播放
                                TTSController.ttsController.playText(text);
                            }
                        }, sLatLng, activity);
                        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Logged on every valid fix, not only the first.
                    L.e("DRUID_APP_MAP_LOCATION_NAVI", "【高德定位成功】"+  aMapLocation.getAddress() + "[" + aMapLocation.getLatitude() + "," + aMapLocation.getLongitude() + "]");
                }
            }
        }
    }

    /**
     * Distance and direction from the current fix to the device, using the same helpers as the
     * spoken summary.
     */
    private void setNaviView(LatLng aLatLng) {
        tv_distance.setText(StringUtils.formatScaleUnit(MapUtils.distance(latLngP, aLatLng)));
        String direction = MapUtils.direction(aLatLng, latLngP);
        tv_direction.setText(direction);
    }


    private TSnackbar snackBar = null;
    /**
     * Shows an error snackbar whose confirm action opens the app's detail settings page. It is
     * called each time a (0,0) fix arrives, so it can appear again.
     */
    private void alertSetting() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        snackBar = TSnackbar.make(rootView,"请在权限管理中开启牧途GPS权限，以便让牧途提供导航服务", -1, 0);
        snackBar.setAction("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAppDetailSettingIntent(activity);
            }
        });
        snackBar.setPromptThemBackground(Prompt.ERROR);
        if (snackBar != null) {
            snackBar.show();
        }
    }



    @Override
    protected void onResume() {
        // The MapView must get each lifecycle call from its activity; onResume and onPause pass
        // them on after the superclass call.
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own state into the same bundle the activity saves.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Tears down the map, then speech, then the AMap client (stop before destroy), then the
        // system listeners. manager and locationClient are null-checked because initAMapLocation
        // may not have set them.
        super.onDestroy();

        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
        TTSController.ttsController.destroy();
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        if (manager != null) {
            try {
                manager.removeGpsStatusListener(gpsStatusListener);
                manager.removeNmeaListener(nmeaListener);
            } catch (Exception e) {
            }
        }
    }



    /**
     * Asks for coarse location only when it has not been granted; the answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_PERMISSION.
     */
    private void initPermission() {
        int flag = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 表示用户尚未获取权限
        if (flag != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // 请求被中断时结果为空
                if (grantResults.length == 0) {
                    break;
                }
                // Only the first result is checked, matching the single permission requested.
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        // 表示用户授权了申请的权限
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        // 表示用户拒绝了申请的权限
                        //    true    执行申请权限流程
                        //    false   用户勾选【禁止后不再提示】，提示用户跳转至相应的授权页
                        boolean isSecondRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        // Rationale true means the user can still be asked, so the request is
                        // repeated. False after a denial means further prompts are blocked, so a
                        // dialog points to settings instead.
                        if (isSecondRequest) {
                            ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION);
                        } else if (!isSecondRequest) {
                            permissionRefuse("定位权限被禁止，部分功能将无法使用。请在设置中开启该权限");
                        }
                        break;
                }
                break;
        }
    }


    /**
     * The dialog's confirm button opens the app's detail settings page, where the permission can
     * be granted by hand.
     */
    private void permissionRefuse(String msg) {
        PermissionDialog dialog = PermissionDialog.createDialog(activity);
        PermissionDialog.IPermissionClickListener clickListener = new PermissionDialog.IPermissionClickListener() {
            @Override
            public void clickConfirm() {
                getAppDetailSettingIntent(activity);
            }
        };
        dialog.setListener(clickListener);
        dialog.setContent(msg);
        dialog.show();
    }
}
