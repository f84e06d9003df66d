/*
 * Shows one device's GPS track on an AMap map. initData reads the selected device and the device
 * list from the intent, and request fetches that device's points with a GET whose result
 * httpListener hands to handleData. handleData parses the JSON array from its last element to its
 * first, splits the points into runs that share a date string, and draws the first run through
 * addTraker. addTraker clears the map, adds start, middle and end markers and an arrow line, then
 * moves the camera. The date button opens PopupTrackers, whose clickTracker callback redraws with
 * another list; two text buttons switch between normal and satellite map types.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.amap.api.maps.model.NavigateArrowOptions;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.GPSBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.InfoWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.PopupTrackers;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackersMapActivity extends BaseActivity implements ToolBarClick, PopupTrackers.IbtnClick {

    public static final String TAG = "[NaviMapActivity.class]";
    public static final String DATA = "DATA";
    private MapView mapView;// 展示地图控件
    private AMap aMap;
    private TextView tv_map_normal;
    private TextView tv_map_tile;
    private ArrayList<Marker> markers = new ArrayList<>();
    // 是否需要检测地图是否旋转
    private boolean isMapRotate = true;
    /**
     * Device whose track is requested; set from the intent in initData and replaced by clickDevice
     * from the popup.
     */
    private DeviceBean curBean;

    TextView tv_title;
    ImageView ivDate;
    ImageView img_arrow;
    LinearLayout ll_date;

    /**
     * Height handed to the popup: screen height minus header height, filled by the one-shot layout
     * listener in initHeader and 0 until that first layout pass.
     */
    int height;
    /**
     * Device list from the intent, passed to PopupTrackers so another device can be chosen.
     */
    private ArrayList<DeviceBean> datas;
    private Request<String> request;
    /**
     * Total reported by the server in the X-Result-Count header of the last successful GET.
     */
    private int count;
    /**
     * Every parsed point of the last response in processing order, which is the JSON array
     * reversed; cleared at the start of each request.
     */
    private ArrayList<GPSBean> arraysGPS = new ArrayList<>();
    /**
     * A 200 GET is parsed by handleData, which also closes the wait dialog; any other status or a
     * failed call shows the generic failure toast and closes the dialog here.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {


                // A HEAD response carries no body, so only the dialog is closed.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    mWaitDialog.dismiss();
                } else {
                    // The first value of X-Result-Count becomes count, and the body text goes to
                    // handleData.
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {

                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String message = jsonObject.optString("message");
                toastError("数据获取失败");
                mWaitDialog.dismiss();

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("数据获取失败");
            mWaitDialog.dismiss();
        }
    };

    private PopupTrackers popupTrackers;

    private InfoWinAdapter infoWinAdapter;
    /**
     * Points grouped into runs of adjacent entries with the same date string; index 0 is the run
     * drawn after each response.
     */
    private ArrayList<ArrayList<GPSBean>> arrayLists = new ArrayList<ArrayList<GPSBean>>();
    //是否是第一条数据
    private boolean isFirstDate = true;
    /**
     * Date string of the run currently being filled in handleData.
     */
    private String date;

    /**
     * Finds the header views and registers clicks; the layout listener measures the header after
     * layout, stores the remaining screen height in height and unregisters itself so it runs once.
     */
    private void initHeader() {
        rl_header = (RelativeLayout) findViewById(R.id.rl_header);
        rl_header.setBackgroundColor(activity.getResources().getColor(R.color.text_black_32));
        ViewTreeObserver vto = rl_header.getViewTreeObserver();
        //宽高视图布局的过程监听
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int h = rl_header.getHeight();
                // Example: a 1920 px screen with a 120 px header gives height 1800.
                height = ScreenUtils.getScreenHeight(activity) - h;
                rl_header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        img_arrow = (ImageView) findViewById(R.id.img_arrow);
        img_arrow.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("筛选");
        ivDate = (ImageView) findViewById(R.id.iv_date);
        ll_date = (LinearLayout) findViewById(R.id.ll_date);
        findViewById(R.id.ll_date).setOnClickListener(this);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The layout must be set before initHeader and the findViewById calls, and the offline
        // cache directory is assigned before mapView.onCreate runs.
        setContentView(R.layout.activity_map_tracker_);
        initHeader();
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) findViewById(R.id.map);
        // MapView receives the saved-state bundle in onCreate; onResume, onPause,
        // onSaveInstanceState and onDestroy below forward to it as well.
        mapView.onCreate(savedInstanceState);
        tv_map_normal = (TextView) findViewById(R.id.tv_map_normal);
        tv_map_normal.setOnClickListener(this);
        tv_map_tile = (TextView) findViewById(R.id.tv_map_tile);
        tv_map_tile.setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
    }

    @Override
    protected void initData() {
        // Both extras are read by key; curBean.id is used right away by request, so the device
        // extra has to be present.
        curBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
        datas = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("ActionRequest-DATAS");

        // initMap runs before request, so aMap exists when the response reaches addTraker.
        initMap();

        request(curBean.id);

    }

    private void showPop() {
        // Division happens before multiplication: a 1080 px width gives 1080/3*2 = 720, a 1000 px
        // width gives 333*2 = 666.
        int width = ScreenUtils.getScreenWidth(activity) / 3 * 2;
        // ll_date anchors the popup, and this activity receives its cancel, clickDevice and
        // clickTracker callbacks.
        popupTrackers = new PopupTrackers(activity, ll_date, this, datas, curBean, width, height);
        popupTrackers.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.img_arrow:
                this.finish();
                break;
            // Each map-type button sets the map type and swaps the blue and white backgrounds and
            // text colours of both buttons so the active one stands out.
            case R.id.tv_map_normal:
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
            case R.id.ll_date:
                showPop();
                break;
        }
    }

    @Override
    public void leftImgClick() {
    }

    @Override
    public void rightImgClick() {
    }

    @Override
    public void rightTextClick() {
    }

    private void changeCamera(CameraUpdate update) {
        aMap.moveCamera(update);

    }

    /**
     * 设置一些amap的属性
     */
    private void initMap() {
        // The null check makes setUpMap run only once even if initMap is called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    private void setUpMap() {
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(false);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.getUiSettings().setCompassEnabled(true);

        //地图模式可选类型：MAP_TYPE_NORMAL,MAP_TYPE_SATELLITE,MAP_TYPE_NAVI
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);//地图模式
        // Button styles match the normal map type chosen above, the same state a tv_map_normal
        // click produces.
        tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
        tv_map_normal.setTextColor(getResources().getColor(R.color.white));
        tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
        tv_map_tile.setTextColor(getResources().getColor(R.color.black));
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

    }

    /**
     * 绘制轨迹并移动地图视角
     */
    private void addTraker(ArrayList<GPSBean> datas) {
        // Clearing first removes the markers and arrow of the previously drawn list before the new
        // one is added.
        aMap.clear();
        //构造marker标记
        addMarkers(datas);
        //构造轨迹
        addLines(datas);
        //设置中心点
        CameraPosition cameraPosition = null;

        // 收集有效轨迹点的矩形范围
        LatLngBounds.Builder builder = LatLngBounds.builder();
        LatLng latLng;
        // Points with latitude or longitude equal to 0 or 200 are skipped; point_location 0 or 3
        // is used as given, any other value passes through Latlng84_To_Gcj02 first. addLines and
        // addMarkers apply the same filter and conversion.
        for (GPSBean data : datas) {

            if (data.latitude != 0 && data.latitude != 200 && data.longitude != 0 && data.longitude != 200) {
                if (data.point_location == 0 || data.point_location == 3) {
                    latLng = new LatLng(data.latitude, data.longitude);
                } else {
                    double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                    latLng = new LatLng(doubles[0], doubles[1]);
                }

                builder.include(
                        latLng);
            }

        }

        LatLngBounds latLngBounds = builder.build();

        if (datas.size() > 0) {
            // The middle index is size/2: 5 points centre on index 2, 4 points also on index 2. If
            // that point fails the coordinate filter, the camera is not moved.
            int p = datas.size() / 2;
            GPSBean data = datas.get(p);
            if (data.latitude != 0 && data.latitude != 200 && data.longitude != 0 && data.longitude != 200) {
                if (data.point_location == 0 || data.point_location == 3) {
                    latLng = new LatLng(data.latitude, data.longitude);
                } else {

                    double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                    latLng = new LatLng(doubles[0], doubles[1]);
                }

                // Zoom 12 with tilt and bearing 0; moveCamera applies it without animation.
                cameraPosition = new CameraPosition(
                        latLng, 12, 0, 0);
                changeCamera(
                        CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }

    }


    /**
     * Joins the valid points, in list order, into one arrow line of width 8 in the red_tracker
     * colour; invalid points are left out and their neighbours are joined directly.
     */
    private void addLines(ArrayList<GPSBean> datas) {
        LatLng latLng;
        NavigateArrowOptions navigateArrowOptions = new NavigateArrowOptions();
        navigateArrowOptions.width(8);
        navigateArrowOptions.topColor(activity.getResources().getColor(R.color.red_tracker));
        for (GPSBean data : datas) {
            if (data.latitude != 0 && data.latitude != 200 && data.longitude != 0 && data.longitude != 200) {
                if (data.point_location == 0 || data.point_location == 3) {
                    latLng = new LatLng(data.latitude, data.longitude);
                } else {

                    double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                    latLng = new LatLng(doubles[0], doubles[1]);
                }
                navigateArrowOptions.add(
                        latLng);
            }
        }
        //绘制轨迹
        aMap.addNavigateArrow(navigateArrowOptions);
    }


    /**
     * Index 0 gets the start icon titled 起点, the last index the end icon titled 终点, every other
     * index the plain point icon; in a single-point list index 0 is checked first, so that point
     * becomes a start marker.
     */
    private void addMarkers(ArrayList<GPSBean> datas) {
        LatLng latLng;
        BitmapDescriptor descriptor_ = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_point_red);
        BitmapDescriptor descriptor_star = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_marker_red_star);
        BitmapDescriptor descriptor_end = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_marker_red_end);
        MarkerOptions markerOption = null;
        for (int i = 0; i < datas.size(); i++) {
            if (i == 0) {
                markerOption = new MarkerOptions().icon(descriptor_star).draggable(false);
                markerOption.title("起点");
            } else {
                if (i == datas.size() - 1) {
                    markerOption = new MarkerOptions().icon(descriptor_end).draggable(false);
                    markerOption.title("终点");
                } else {
                    markerOption = new MarkerOptions().icon(descriptor_).draggable(false);
                }
            }

            GPSBean data = datas.get(i);
            // A point failing the coordinate filter gets no marker, so an invalid first or last
            // point leaves the track without its start or end marker.
            if (data.latitude != 0 && data.latitude != 200 && data.longitude != 0 && data.longitude != 200) {
                if (data.point_location == 0 || data.point_location == 3) {
                    latLng = new LatLng(data.latitude, data.longitude);
                } else {

                    double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                    latLng = new LatLng(doubles[0], doubles[1]);
                }

                if (markerOption != null) {
                    markerOption.position(latLng);
                    Marker marker = aMap.addMarker(markerOption);
                    // Only the start and end markers open their info window.
                    if (i == 0 || i == datas.size() - 1) {
                        marker.showInfoWindow();

                    }
                }
            }
        }


    }

    @Override
    public void cancel() {

    }

    @Override
    public void clickDevice(DeviceBean bean) {
        curBean = bean;

    }

    @Override
    public void clickTracker(ArrayList<GPSBean> datas) {
        addTraker(datas);
    }

    /**
     * 发起查询轨迹信息请求
     *
     * @param id
     */
    private void request(String id) {
        // The dialog shown here is dismissed by httpListener or handleData.
        mWaitDialog.show();
        arraysGPS.clear();
        String url = HttpServer.GPSList(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The token from CamelApp goes in the authentication header and X-Result-Sort asks for
        // timestamp order; 0 is the what value passed back to httpListener.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private void handleData(String data) {
        // Resetting isFirstDate and arrayLists makes each response start a fresh grouping.
        isFirstDate = true;
        arrayLists=new ArrayList<>();
        ArrayList<GPSBean> gpsBeens=new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            // Walks the array from its last element to its first, so arraysGPS and every run are
            // in reverse array order.
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                GPSBean gpsInfo = new GPSBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // getString, getInt and getDouble throw JSONException when a key is missing or not
                // convertible, which ends the whole parse in the catch below; point_location is
                // the one optional key and defaults to 0.
                String id = jsonObject.getString("id");
                gpsInfo.id = id;
                String device_id = jsonObject.getString("device_id");
                gpsInfo.device_id = device_id;
                String company_id = jsonObject.getString("company_id");
                gpsInfo.company_id = company_id;
                String company_name = jsonObject.getString("company_name");
                gpsInfo.company_name = company_name;
                String uuid = jsonObject.getString("uuid");
                gpsInfo.uuid = uuid;
                String updated_at = jsonObject.getString("updated_at");
                gpsInfo.updated_at = updated_at;
                int mark = jsonObject.getInt("mark");
                gpsInfo.mark = mark;
                double longitude = jsonObject.getDouble("longitude");
                gpsInfo.longitude = longitude;
                double latitude = jsonObject.getDouble("latitude");
                gpsInfo.latitude = latitude;
                double altitude = jsonObject.getDouble("altitude");
                gpsInfo.altitude = altitude;
                double temperature = jsonObject.getDouble("temperature");
                gpsInfo.temperature = temperature;
                double humidity = jsonObject.getDouble("humidity");
                gpsInfo.humidity = humidity;
                double light = jsonObject.getDouble("light");
                gpsInfo.light = light;
                double pressure = jsonObject.getDouble("pressure");
                gpsInfo.pressure = pressure;
                int used_star = jsonObject.getInt("used_star");
                gpsInfo.used_star = used_star;
                int view_star = jsonObject.getInt("view_star");
                gpsInfo.view_star = view_star;
                int dimension = jsonObject.getInt("dimension");
                gpsInfo.dimension = dimension;
                double speed = jsonObject.getDouble("speed");
                gpsInfo.speed = speed;
                double horizontal = jsonObject.getDouble("horizontal");
                gpsInfo.horizontal = horizontal;
                double vertical = jsonObject.getDouble("vertical");
                gpsInfo.vertical = vertical;
                double course = jsonObject.getDouble("course");
                gpsInfo.course = course;
                double battery_voltage = jsonObject.getDouble("battery_voltage");
                gpsInfo.battery_voltage = battery_voltage;
                double signal_strength = jsonObject.getDouble("signal_strength");
                gpsInfo.signal_strength = signal_strength;
                int firmware_version = jsonObject.getInt("firmware_version");
                gpsInfo.firmware_version = firmware_version;
                int point_location = 0;
                if(jsonObject.has("point_location")){
                    point_location = jsonObject.getInt("point_location");
                }
                gpsInfo.point_location = point_location;

                String timestamp = jsonObject.getString("timestamp");
                gpsInfo.timestamp = timestamp;



                // Grouping example: dates processed as D1, D1, D2, D1 give runs [D1, D1], [D2],
                // [D1]; only adjacent equal dates share a run.
                if(isFirstDate){//第一个数据
                    isFirstDate=false;
                    date = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    gpsBeens.add(gpsInfo);
                }else{//判断
                    String date1 = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    if(date1.equals(date)){//相同加入当前集合，不相同新建集合
                        gpsBeens.add(gpsInfo);
                    }else{
                        arrayLists.add(gpsBeens);
                        gpsBeens=new ArrayList<>();
                        gpsBeens.add(gpsInfo);
                        date=DateUtils.utc2ZoomTimeYearDate(timestamp);
                    }
                }
                arraysGPS.add(gpsInfo);
            }
            //加入最后一个日期的集合
            if(gpsBeens.size()>0){
                arrayLists.add(gpsBeens);
            }
            // The first run is drawn; an empty array gives no runs and shows the no-data toast
            // instead.
            if(arrayLists.size()>0){
                addTraker(arrayLists.get(0));
                mWaitDialog.dismiss();
            }else{
                toastError("该设备无数据");
                mWaitDialog.dismiss();
            }

        } catch (JSONException e) {
            // A parse failure shows the fetch-failed toast and closes the dialog.
            toastError("数据获取失败");
            mWaitDialog.dismiss();
        }

    }
}
