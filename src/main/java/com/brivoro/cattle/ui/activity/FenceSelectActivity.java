/*
 * Lets the user pick a circular pasture area on an AMap view; the circle's radius is a quarter of
 * the screen width, converted to metres at the current zoom. initData reads a starting centre, a
 * radius or an existing FenceBean from the Intent. initMap then sets up the map, places the user's
 * own location marker, moves the camera or draws the given fence, and sends a device-list request.
 * A finished camera move normally recomputes the centre, radius and area into shared fields and
 * shows them in two TextViews, while device markers are added later as each device's POI lookup
 * returns. The toolbar text button posts the last computed values as an EventFence and closes the
 * screen.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.TextOptions;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.AppConstant;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFence;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Handles its own toolbar clicks and camera events; the selection result is kept in centerPoint,
 * lengthR and area, and setAreaTips is the only method that writes them.
 */
public class FenceSelectActivity extends BaseActivity implements ToolBarClick, AMap.OnCameraChangeListener{
    public static final String TAG = "[FenceSelectActivity.class]";
    /**
     * Intent extra keys read with a default of 0; when both LAT and LNG are 0, setMapCenter treats
     * it as no starting point and centres on the user's location.
     */
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String RADIUS = "radius";

    private MapView mapView;
    private AMap aMap;
    private MarkerOptions markerOption,markerOption1;
    private LatLng centerPoint;
    private float scale;
    /**
     * Radius in whole metres from the latest setAreaTips call; it stays 0 until a camera move
     * first finishes.
     */
    private int lengthR;
    /**
     * Circle area in square metres, truncated to int, derived from lengthR.
     */
    private int area;
    private TextView tv_radius;
    private TextView tv_fence_area;
    private boolean selectable = false;// 为true时，下一次地图移动结束只刷新提示，不重新计算半径
    private FenceBean fence = null;
    private double lat = 0;
    private double lng = 0;
    /**
     * Radius passed in the Intent; it is read only by getScaleZoom, through zoomMapCenter.
     */
    private int radius = 0;
    private UiSettings mUiSettings;
    private boolean zoomable = false;
    /**
     * Starts at 19 and is replaced with the map's maximum zoom whenever zoomMapCenter runs.
     */
    private float indexZoom = 19.0f;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_select);
        setToolBar();
        // The offline map cache directory is assigned before the MapView receives onCreate.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must get the saved Bundle here, and the lifecycle methods below forward
        // resume, pause, save and destroy to it.
        mapView.onCreate(savedInstanceState);
        tv_radius = (TextView) findViewById(R.id.tv_radius);
        tv_fence_area = (TextView) findViewById(R.id.tv_fence_area);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "选取牧场位置", "完成",
                null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        lat = intent.getDoubleExtra(LAT,0);
        lng = intent.getDoubleExtra(LNG,0);
        radius = intent.getIntExtra(RADIUS,0);
        // An existing fence arrives as a Serializable extra under the TAG key and overrides the
        // plain lat/lng/radius extras.
        if(getIntent().hasExtra(TAG)){
            fence = (FenceBean) getIntent().getSerializableExtra(TAG);
            // Non-zero placeholders make setMapCenter take the branch that draws the fence instead
            // of centring on the user's location.
            lat = 1;
            lng =1;
            radius = 0;
        }
        initMap();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // 1. 初始化地图
        if (aMap == null) {
            // The null guard makes listener setup, centring and the device request run once even
            // if initMap is called again.
            aMap = mapView.getMap();
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.setOnCameraChangeListener(this);
            mUiSettings = aMap.getUiSettings();//实例化UiSettings类
            mUiSettings.setScaleControlsEnabled(true);//显示比例尺
            mUiSettings.setZoomControlsEnabled(false);//隐藏默认缩放按钮"+"和"-"按钮
            // The camera is placed first; device markers come later from the HTTP callback, so
            // they do not depend on this call's result.
            setMapCenter();
            request();
        }
    }

    /**
     * 当存在Fence
     * @param fence
     */
    private void addFence(FenceBean fence) {
        // The stored fence centre goes through Latlng84_To_Gcj02 before use, and distance is used
        // directly as the circle radius in metres.
        double[] gclo = LatLngTransformUtils.Latlng84_To_Gcj02(fence.lat, fence.lng);
        int radius = fence.distance; //单位米
        LatLng center = new LatLng(gclo[0], gclo[1]);
        aMap.addCircle(new CircleOptions()
                .center(center)
                .radius(radius)
                .strokeColor(Color.argb(255, 243, 178, 2))
                .fillColor(Color.argb(50, 243, 178, 2))
                .strokeWidth(4));
        String tips = fence.area_name;
        TextOptions textOptions = new TextOptions().position(center)
                .text(tips)
                .fontColor(activity.getResources().getColor(R.color.fence_blue_tips))
                .backgroundColor(activity.getResources().getColor(R.color.transparent))
                .fontSize(30)
                .rotate(0f)
                .align(4, 32)
                .zIndex(1f)
                .typeface(Typeface.DEFAULT_BOLD);
        aMap.addText(textOptions);
        // The camera animates to the fence centre at zoom 18 with no tilt or bearing.
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, 18, 0, 0)));
    }

    private void addDrawMap(FenceBean fence){
        // Only the exact string "Round" selects the circle; every other type value is drawn as a
        // polygon from fence.points.
        if(fence.type.equals("Round")){
            addDrawCircle(fence);
        }else{
            addDrawPolygon(fence);
        }
    }

    /**
     * 画圆
     * @param fence
     */
    private void addDrawCircle(FenceBean fence){
        // Same conversion as addFence: the centre is converted and the radius is fence.distance in
        // metres.
        double[] gclo = LatLngTransformUtils.Latlng84_To_Gcj02(fence.lat, fence.lng);
        int radius = fence.distance; //单位米
        LatLng center = new LatLng(gclo[0], gclo[1]);
        aMap.addCircle(new CircleOptions()
                .center(center)
                .radius(radius)
                .strokeColor(Color.argb(255, 243, 178, 2))
                .fillColor(Color.argb(50, 243, 178, 2))
                .strokeWidth(4));

        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Collects a box of 0.05 degrees each way around the centre; the camera below still moves
        // by a fixed CameraPosition at zoom 18.
        ArrayList<LatLng> bounds = createRectangle(center,0.05,0.05);
        for(int i=0; i< bounds.size(); i++){
            builder.include(bounds.get(i));
        }

        String tips = fence.area_name;
        TextOptions textOptions = new TextOptions().position(center)
                .text(tips)
                .fontColor(activity.getResources().getColor(R.color.fence_blue_tips))
                .backgroundColor(activity.getResources().getColor(R.color.transparent))
                .fontSize(30)
                .rotate(0f)
                .align(4, 32)
                .zIndex(1f)
                .typeface(Typeface.DEFAULT_BOLD);
        aMap.addText(textOptions);
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, 18, 0, 0)));
    }

    /**
     * @param center  圆的重心
     * @param halfWidth  半宽
     * @param halfHeight 半高
     * @return  矩形的四个顶点
     */
    private ArrayList<LatLng> createRectangle(LatLng center, double halfWidth, double halfHeight) {
        // Corners are returned in the order south-west, south-east, north-east, north-west; for a
        // centre of (40, 116) with halves of 0.05, the first corner is (39.95, 115.95).
        ArrayList<LatLng> latLngs = new ArrayList<>();
        latLngs.add(new LatLng(center.latitude - halfHeight, center.longitude - halfWidth)); // WS
        latLngs.add(new LatLng(center.latitude - halfHeight, center.longitude + halfWidth)); // ES
        latLngs.add(new LatLng(center.latitude + halfHeight, center.longitude + halfWidth)); // EN
        latLngs.add(new LatLng(center.latitude + halfHeight, center.longitude - halfWidth)); // WN
        return latLngs;
    }

    /**
     * 画多边形
     * @param fence
     */
    private void addDrawPolygon(FenceBean fence){
        ArrayList<double[]> points = fence.points;
        // An empty point list draws nothing and leaves the camera where setMapCenter left it.
        if(points.size()>0){
            LatLngBounds.Builder builder = LatLngBounds.builder();
            PolygonOptions polygonOptions = new PolygonOptions();
            for (int i=0; i< points.size();i++) {
                double[] cur = points.get(i);
                // Each point is read as [latitude, longitude] and used as is, with no coordinate
                // conversion, unlike the circle centre.
                LatLng latLng = new LatLng(cur[0], cur[1]);
                polygonOptions.add(latLng);
                builder.include(latLng);
            }
            polygonOptions.strokeWidth(4) // 多边形的边框
                    .strokeColor(Color.argb(255, 243, 178, 2)) // 边框颜色
                    .fillColor(Color.argb(50 , 243, 178, 2));   // 多边形的填充色
            aMap.addPolygon(polygonOptions);

            // The label is anchored at the first vertex, not at a computed centre.
            double[] gclo = points.get(0);
            LatLng latLng = new LatLng(gclo[0],gclo[1]);
            String tips = fence.area_name;
            TextOptions textOptions = new TextOptions().position(latLng)
                    .text(tips)
                    .fontColor(activity.getResources().getColor(R.color.fence_blue_tips))
                    .backgroundColor(activity.getResources().getColor(R.color.transparent))
                    .fontSize(40)
                    .rotate(0f)
                    .align(4, 32)
                    .zIndex(1f)
                    .typeface(Typeface.DEFAULT_BOLD);
            aMap.addText(textOptions);
            // Zero padding fits the polygon's bounding box to the full map view.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            changeCamera(cameraUpdate);
        }
    }

    @Override
    protected void clickListener(View v) {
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
        confirm();
    }

    //生命周期相关的回调方法
    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mapView.onResume()，实现地图生命周期管理
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mapView.onPause()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // When selectable is set, the stored centre and radius are shown again without recomputing
        // them, and the flag is cleared so the next move recomputes.
        if (selectable) {
            selectable = false;
            initSetAreaTips();
        } else {
            setAreaTips();
        }
    }

    /**
     * 显示牧场区域信息，不包含更改牧场
     */
    private void setAreaTips() {
        // The selected centre is always the camera target, so the user chooses a location by
        // panning the map.
        centerPoint = aMap.getCameraPosition().target;
        scale = aMap.getScalePerPixel();// 每个像素代表多少米
        // Fixed on-screen radius in pixels; for example, a 1080-pixel-wide screen gives 270 px,
        // and at 0.5 m per pixel lengthR is 135 m and area is π·135² ≈ 57255 m².
        int radius = ScreenUtils.getScreenWidth(activity) / 4;
        lengthR = (int) (scale * radius);
        area = (int) (3.141592653589793 * lengthR * lengthR);
        float zoom = aMap.getCameraPosition().zoom;
        String radiusStr = "牧场半径：" + lengthR + "米";
        String areaStr = "牧场面积：" + area + "平方米";
        String s = radiusStr + "\n" + areaStr;
        // The radius is shown as a bare number, and the area text is built by StringUtils.getArea
        // from the radius alone.
        tv_radius.setText(lengthR+"");
        tv_fence_area.setText(StringUtils.getArea(lengthR));
        addMarkersToMap(centerPoint);
    }

    /**
     * 显示牧场区域信息，不包含更改牧场
     */
    private void initSetAreaTips() {
        // Redisplays the values from the last setAreaTips call; if that has never run, both show a
        // radius of 0 and centerPoint is null.
        tv_radius.setText(lengthR+"");
        tv_fence_area.setText(StringUtils.getArea(lengthR));
        addMarkersToMap(centerPoint);
    }
    /**
     * 添加中心点标记到地图中
     */
    private void addMarkersToMap(LatLng origin) {
        if(TAG==null){
            if (aMap != null) {
                aMap.clear();
            }
            markerOption = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_msg_orange))
                    .position(origin).draggable(false);
            aMap.addMarker(markerOption);
        }
    }

    private void confirm() {
        // Radii of 10000 m or more are rejected with a toast, and the screen stays open.
        if(lengthR>=10000){
            toast("牧场半径不能大于10000米！");
        }else{
            EventFence eventIndex = new EventFence();
            // If no camera move has finished yet, centerPoint is null and both radius and area are
            // 0 in the posted event.
            eventIndex.center = centerPoint;
            eventIndex.radius = lengthR;
            eventIndex.area = area;
            EventBus.getDefault().post(eventIndex);
            finish();
        }
    }

    private void setMapCenter(){
        // 4. 添加位置图标(大头针)
        LeaLocation myLocation = LeaAnder.instance().leaLocation;
        // Without a known location from LeaAnder, no marker is added, the camera is not moved and
        // no passed fence is drawn.
        if (myLocation != null && myLocation != null) {
            LatLng myLatLng = new LatLng(myLocation.lat, myLocation.lng);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_loction_mine);
            markerOption = new MarkerOptions().icon(bitmapDescriptor)
                    .position(myLatLng).draggable(false);
            Marker marker = aMap.addMarker(markerOption);
            marker.setClickable(false);
            // 定位到合适的层级
            if(lat == 0 && lng == 0){
                changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myLatLng, 18, 0, 0)));
            }else{
                // The passed centre is converted the same way as fence centres before the camera
                // moves to it.
                double[] gclo = LatLngTransformUtils.Latlng84_To_Gcj02(lat, lng);
                LatLng center = new LatLng(gclo[0], gclo[1]);
                if (fence != null) {
                    addDrawMap(fence);
                } else {
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, 18, 0, 0)));
                }
            }
        }
    }

    /**
     * 根据传入的半径值得到合适的地图层级
     * @param radius
     * @return
     */
    private float getScaleZoom(int radius){
        // Finds a zoom level whose metres-per-pixel scale fits the requested radius across a
        // quarter of the screen width; for example, 540 m on a 1080-pixel screen gives desScale
        // 540 / 270 = 2.00000.
        DecimalFormat df = new DecimalFormat("0.00000", new DecimalFormatSymbols(Locale.US));
        int size = ScreenUtils.getScreenWidth(activity) / 4; //当前的里的半径值
        String scaleStr = df.format((float)radius / size);
        float desScale = Float.parseFloat(scaleStr); //目的里半径的缩放值

        float preScale = 0; //上一个缩放值
        float preZoom = 0;
        float curZoom = 0;

        // Walks AppConstant.zoomMap in its key-set order and stops at the first entry whose scale
        // is strictly above desScale while the previous scale is strictly below it; for example,
        // after an entry with scale 1.0 at zoom 18, an entry with scale 2.5 at zoom 17 stops the
        // loop.
        for (Float key : AppConstant.zoomMap.keySet()) {
            curZoom = key;
            float curScale = AppConstant.zoomMap.get(key);
            if(preScale<desScale && desScale<curScale){
                break;
            }else{
                preZoom = curZoom;
                preScale = curScale;
            }
        }
        DecimalFormat dfZoom = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        // Returns the midpoint of the bracketing zooms rounded to two decimals, so the example
        // gives 17.5; if nothing brackets desScale, as with a radius of 0, both values hold the
        // last key and that key is returned.
        String zoomStr = dfZoom.format((curZoom + preZoom)/2);
        return Float.parseFloat(zoomStr);
    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    private void zoomMapCenter(LatLng latLng) {
        // Makes the next onCameraChangeFinish redisplay the stored values instead of recomputing
        // them.
        selectable = true;
        // Counts the integer zoom levels from minimum to maximum inclusive; for example, levels 3
        // to 20 give 18.
        int zoomSize = (int) (aMap.getMaxZoomLevel() - aMap.getMinZoomLevel()) + 1;
        // The scale-based zoom is used only when zoomMap has one entry per level; otherwise the
        // camera goes to the maximum zoom and zoomable is set.
        if (AppConstant.zoomMap.size() == zoomSize) {
            zoomable = false;
            indexZoom = aMap.getMaxZoomLevel();
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, getScaleZoom(radius), 0, 0)));
        } else {
            indexZoom = aMap.getMaxZoomLevel();
            zoomable = true;
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, indexZoom, 0, 0)));
        }
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 response to a non-HEAD request is handled; failures reach onFailed, which
            // does nothing.
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> list = response.getHeaders().getValues("X-Result-Count");
                int rowCount = Integer.parseInt(list.get(0));
                String jsonStr = response.get();
                handleDeviceData(jsonStr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };
    private void request() {
        // The device list is replaced before each request, so markers are built only from this
        // response.
        arrays = new ArrayList<>();
        String url = HttpServer.DeviceList();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The app's current token is sent in a custom authentication header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }
    private int size = 0;
    private void handleDeviceData(String json) {
        try {
            // The body must be a JSON array; objects that getAnimalDevice maps to null are
            // skipped.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                DeviceBean debug = JSONUtils.getAnimalDevice(arr.getJSONObject(i));
                if (debug != null) {
                    arrays.add(debug);
                }
            }
            addMarkersToMap();
        } catch (Exception e) {

        }
    }
    private ArrayList<DeviceBean> arrays;
    private ArrayList<Object> beans = null;
    private void addMarkersToMap() {
        // Counts devices whose latitude and longitude are both set, meaning neither is -1.
        size = 0;
        for (int i = 0; i < arrays.size(); i++) {
            DeviceBean dc = arrays.get(i);
            if (dc.latitude != -1 && dc.longitude != -1)
                size++;
        }
        LatLng latLng = null;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < arrays.size(); i++) {
            final DeviceBean bean = arrays.get(i);
            int location = bean.point_location;
            // Devices with point_location -1 get no marker and are not counted in the bounds.
            if (location != -1) {
                // Location types 0 and 3 use the coordinates as given, and every other type is
                // converted with Latlng84_To_Gcj02 first.
                if (location == 0 || location == 3) {
                    latLng = new LatLng(bean.latitude, bean.longitude);
                } else {
                    double[] gclo = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    latLng = new LatLng(gclo[0], gclo[1]);
                }
                builder.include(latLng);
                // An effectively final copy is needed because latLng is reassigned each iteration,
                // and the callbacks below run later on another thread's completion.
                final LatLng myLatLng = latLng;
                // Each device starts its own POIAroundTask on the shared thread pool, so markers
                // can appear in any order.
                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(final PoiItem pm) {
                        // A new list is made per callback, so each marker's object holds its own
                        // device, followed here by the found POI.
                        beans = new ArrayList<>();
                        beans.add(bean);
                        beans.add(pm);
                        int resourceId = R.drawable.icon_camal_location;
                        // Devices with no update time or a battery voltage of -1 get the default
                        // icon; otherwise StringUtils chooses the icon from voltage and update
                        // time.
                        if (bean.updated_at.isEmpty() || bean.battery_voltage == -1) {//未获得数据
                            resourceId = R.drawable.icon_camal_location;
                        } else {
                            resourceId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resourceId);
                        markerOption1 = new MarkerOptions().icon(bitmapDescriptor)
                                .position(myLatLng).title("title").snippet("Snippet").draggable(false);
                        Marker marker = aMap.addMarker(markerOption1);
                        marker.setClickable(false);
                        marker.setObject(beans);
                        markers.add(marker);
                    }

                    @Override
                    public void failedPOI() {
                        //保证未得到位置的牛也显示在了地图上
                        beans = new ArrayList<>();
                        beans.add(bean);
                        int resourceId = R.drawable.icon_camal_location;
                        if (bean.updated_at.isEmpty() || bean.battery_voltage == -1) {//未获得数据
                            resourceId = R.drawable.icon_camal_location;
                        } else {
                            resourceId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resourceId);
                        markerOption1 = new MarkerOptions().icon(bitmapDescriptor)
                                .position(myLatLng).title("title").snippet("Snippet").draggable(false);
                        Marker marker = aMap.addMarker(markerOption1);
                        marker.setClickable(false);
                        marker.setObject(beans);
                        markers.add(marker);
                    }
                }, myLatLng, activity);
                poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    /**
     * Collects every device marker added by the POI callbacks; nothing in this class removes
     * entries from it.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
}
