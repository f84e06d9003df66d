/*
 * Lets the user edit a circular fence on a map, starting from the FenceCreateBean passed in the
 * arguments. initData draws the incoming circle and moves the camera to fit it. After that, every
 * finished camera move runs setAreaTips, which takes the center from the camera target and the
 * radius in meters from a quarter of the screen width. It also moves a center marker and refreshes
 * the area text. On confirm, those values are written back into the bean, which is posted through
 * EventBus before the activity finishes. Alongside this, the device list is fetched, filtered to
 * the bean's devices_id, and each matching device gets a marker once its POI lookup completes.
 */
package com.brivoro.cattle.ui.fragment.fence.editor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.FenceAddStep1Activity;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseBundleMapFragment;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.AmapFenceStyle;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * 圆形区域（绘制）
 */

public class FenceCircleEditorFragment extends BaseBundleMapFragment implements
        View.OnClickListener, AMap.OnCameraChangeListener {

    /**
     * Tag that removeFragment looks up in the fragment manager, so the fragment must have been
     * added under this tag for removal to find it.
     */
    public static final String TAG = "[FenceCircleEditorFragment.class]";

    private View mView;
    // 传入本界面的bundle键
    private static final String ARG = "arg";

    private MapView mapView;
    //地图渲染覆盖物层
    private AMap aMap;
    //信息窗口
    private MakerWinAdapter infoWinAdapter;

    private UiSettings mUiSettings;
    private LinearLayout ll_fence_create_new;
    private LinearLayout ll_fence_complete_ok;

    private ImageView img_map_orign_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;

    private TextView tv_scale;
    private TextView tv_fence_area;

    /**
     * Stays null until the first setAreaTips call; completeCreateCircle and onClick use null here
     * to block completion.
     */
    private LatLng centerPoint;

    /**
     * Read from the arguments in initData; when null, initData skips map setup, markers and the
     * device request entirely.
     */
    private FenceCreateBean fenceCreateBean = null;

    //圆
    private Circle createCircle = null;
    //设备图标
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    //默认模式
    private boolean isVector = true;

    /**
     * 比例尺
     */
    private float scale;
    /**
     * Radius in whole meters computed by setAreaTips; completeCreateCircle copies it into the
     * bean's distance.
     */
    private int lengthR;

    /**
     * 实例化
     * @return
     */
    public static FenceCircleEditorFragment newInstance(FenceCreateBean arg) {
        // The bean travels as a Serializable argument under ARG, so initData can read it back
        // under the same key after recreation.
        FenceCircleEditorFragment fragment = new FenceCircleEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * 视图初始化
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the returned view is attached by
        // the caller.
        mView = getLayoutInflater().inflate(R.layout.view_fence_circle_editor, container,
                false);
        // The offline cache directory is set before the MapView is created and used.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);

        mapView = (MapView) mView.findViewById(R.id.mapView);
        // The MapView needs the fragment lifecycle forwarded to it; onPause, onResume and
        // onDestroy below complete that forwarding.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        img_map_marker_switcher.setVisibility(View.GONE);
        img_map_location_switcher = (ImageView) mView.findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);

        img_fence_loaction_mine = (ImageView) mView.findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.VISIBLE);

        img_zoom_out = (ImageView) mView.findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) mView.findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        View ll_love =  mView.findViewById(R.id.ll_love);
        ll_love.setVisibility(View.GONE);

        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);
        tv_fence_area = (TextView) mView.findViewById(R.id.tv_fence_area);

        ll_fence_create_new = (LinearLayout) mView.findViewById(R.id.ll_fence_create_new);
        ll_fence_create_new.setOnClickListener(this);
        ll_fence_complete_ok = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);
        return mView;
    }


    /**
     * 数据初始化
     * @param hasRestoreInstance
     */
    @Override
    protected void initData(boolean hasRestoreInstance) {
        // Same key that newInstance wrote.
        fenceCreateBean = (FenceCreateBean) getArguments().getSerializable(ARG);
        if (fenceCreateBean != null) {
            // 隐藏主界面UI
            chooseModeStyleUI(false);
            // 加载地图环境
            initMap();
            // The order matters here: initMap must run first, because this call and isCompleteMenu
            // both add overlays through aMap.
            addLocationMarker();
            // 绘制UI
            chooseModeStyleUI(true);
            //是否编辑完成
            isCompleteMenu(true);
            // Runs last; devices matched from the response are drawn on the already initialized
            // map.
            requestDeviceList();
        }
    }


    /**
     * 当前绘制模式的一些处理工作
     * @param isFirstCreateFence 是否初始化绘制
     */
    private void isCompleteMenu(boolean isFirstCreateFence) {

        // true removes and redraws the circle from the bean; false recomputes center and radius
        // from the current camera. initData only passes true.
        if (isFirstCreateFence) {
            initCreate();
        }else{
            setAreaTips();
        }
    }


    /**
     * Removes any earlier circle first, so repeated calls leave one circle on the map.
     */
    private void initCreate() {
        if (createCircle != null) {
            createCircle.remove();
        }
        addCircleFence();
    }

    /**
     * 添加圆形围栏
     */
    private void addCircleFence() {
        // The first entry of gcj_points is the center, stored as [latitude, longitude], the same
        // layout completeCreateCircle writes. An empty list draws nothing and shows an error
        // toast.
        if (fenceCreateBean.gcj_points.size() > 0) {

            double[] doubles = fenceCreateBean.gcj_points.get(0);
            LatLng center = new LatLng(doubles[0], doubles[1]);

            createCircle = aMap.addCircle(new CircleOptions()
                    .center(center)
                    .radius(fenceCreateBean.distance)
                    .strokeWidth(4)
                    .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                    .fillColor(AmapFenceStyle.getInstance().getFillColor()));

            // Fits the circle's bounds with 200 px padding. When the animation finishes,
            // onCameraChangeFinish runs setAreaTips, which replaces the area text set below with a
            // screen-derived radius.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(AmapUtils.getCircleBounds(fenceCreateBean.distance,center), 200);
            changeCamera(cameraUpdate);

            // Area text from the bean's stored radius, shown until the first camera move finishes.
            tv_fence_area.setText(StringUtils.getArea(fenceCreateBean.distance));
        }else{
            com.brivoro.cattle.utils.T.centerErrorToast(activity,"非法牧场信息");
        }
    }

    /**
     * 选择模式下的UI
     * @param blean
     */
    private void chooseModeStyleUI(boolean blean) {
        // true shows the map type, my-location and zoom buttons; false hides all four.
        int visibility = View.VISIBLE;
        if (!blean) {
            visibility = View.GONE;
        }

        img_map_orign_switcher.setVisibility(visibility);

        img_fence_loaction_mine.setVisibility(visibility);

        img_zoom_out.setVisibility(visibility);
        img_zoom_in.setVisibility(visibility);
    }


    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        boolean verification = false;

        switch (v.getId()) {
            case R.id.ll_fence_create_new:
                createNewFenceDraw();
                break;
            case R.id.ll_fence_complete_ok:
                // Writes center and radius into the bean when a center exists, so the event posted
                // below carries the edited values.
                completeCreateCircle();
                if (centerPoint == null) {
                    break;
                }

                // Whoever subscribes to EventFenceDraw receives the updated bean; the editor
                // activity then closes.
                EventFenceDraw event = new EventFenceDraw();
                event.fenceCreate = fenceCreateBean;
                EventBus.getDefault().post(event);
                activity.finish();

                break;
            case R.id.img_map_orign_switcher:
                // false flips between the two map types instead of reapplying the current one.
                changeMapStyle(false);
                break;
            case R.id.img_fence_loaction_mine:
                retrueLocationCenter();
                break;
            case R.id.img_zoom_out:
                // Raises the zoom level by 2; the img_zoom_in branch lowers it by 2.
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
        }

        if (verification) {
            startActivity(intent);
        }
    }


    /**
     * 完成绘制
     */
    private void completeCreateCircle() {
         // centerPoint is set only by setAreaTips. If no camera move has finished yet, the bean
         // keeps its incoming points and distance, and onClick neither posts it nor closes the
         // activity.
         if (centerPoint != null ) {
             ArrayList<double[]> gcj_points = new ArrayList<>();

             // Stored as [latitude, longitude], matching what addCircleFence reads from index 0.
             double[] latlngDouble = { centerPoint.latitude, centerPoint.longitude};
             gcj_points.add(latlngDouble);
             fenceCreateBean.setGCJ_Points(gcj_points);

             // lengthR replaces the incoming distance, so the saved radius is the last
             // screen-derived value, not the one drawn at start.
             fenceCreateBean.distance = lengthR;
        }else{
             com.brivoro.cattle.utils.T.centerErrorToast(activity,"请选择中心点");
         }
    }


    /**
     * 重新绘制
     */
    private void createNewFenceDraw() {
        // Asks for confirmation; on confirm, after a 100 ms delay, it opens FenceAddStep1Activity
        // with a true flag under its class-name key and finishes this activity.
        final NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FenceAddStep1Activity.class);
                        intent.putExtra("[FenceAddStep1Activity.class]",true);
                        startActivity(intent);
                        activity.finish();
                    }
                },100);
            }
        };

        dialog.setListener(clickListener);
        dialog.setTitle("重新绘制");
        dialog.setContent("此操作将覆盖现在的牧场，且不可撤销");
        dialog.setButton("确定");
        dialog.show();
    }


    /**
     * 地图初始化
     */
    private void initMap() {
        // Guarded so listeners, adapter and settings are set up only once per fragment instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            // Each device marker's object is an ArrayList<Object> whose element 0 is the
            // DeviceBean, so get(0) after this cast yields the device for navigation or tracking.
            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    ArrayList<DeviceBean> deviceBeen = (ArrayList<DeviceBean>) marker.getObject();
                    DeviceBean deviceBean = deviceBeen.get(0);
                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA",deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    ArrayList<DeviceBean> deviceBeen = (ArrayList<DeviceBean>) marker.getObject();
                    DeviceBean deviceBean = deviceBeen.get(0);
                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA",deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }
            });
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map hides any open device info window.
                    clearSelected();
                }
            });
            aMap.setInfoWindowAdapter(infoWinAdapter);
            // This fragment's camera callbacks drive the scale text and the center/radius
            // recalculation.
            aMap.setOnCameraChangeListener(this);

            // force=true applies the map type for the current isVector value without toggling it.
            changeMapStyle(true);

            mUiSettings = aMap.getUiSettings();
            // 控制比例尺控件是否显示
            mUiSettings.setScaleControlsEnabled(false);
            // Built-in zoom buttons are off because img_zoom_out and img_zoom_in provide zooming.
            mUiSettings.setZoomControlsEnabled(false);

            // Only rotation gestures are disabled; pan and zoom still change the camera and so the
            // fence.
            aMap.getUiSettings().setRotateGesturesEnabled(false);//禁止手势旋转

            // Initial scale label, before any camera move.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        }
    }

    /**
     * 清除被点击事件
     */
    private void clearSelected() {
        // Hides only the info windows of device markers added in addMarkersToMap.
        for (Marker marker :deviceMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * 地图模式
     */
    private void changeMapStyle(boolean force) {
        // With force, the current isVector state is applied as is. Without it, the state flips.
        // For example, isVector true: a click sets type 2, stores false and shows the vector icon;
        // the next click sets type 4 and restores true.
        if (force) {
            if (isVector) {
                aMap.setMapType(4);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            } else {
                aMap.setMapType(2);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            }
        } else {
            if (isVector) {
                aMap.setMapType(2);
                isVector = false;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            } else {
                aMap.setMapType(4);
                isVector = true;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            }
        }

    }

    /**
     * 缩放地图
     * @param isOut
     */
    private void zoomMapStyle(boolean isOut) {
        // Computed relative to the current camera zoom, so quick repeated taps add up from
        // wherever the animation currently is.
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom += 2;
        } else {
            zoom -= 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * 添加设备图标
     */
    @Override
    protected void addDeviceMarkers() {

    }

    /**
     * All programmatic camera moves animate, so each one ends in onCameraChangeFinish and
     * recomputes the fence.
     */
    private void changeCamera(CameraUpdate cameraUpdate) {
        aMap.animateCamera(cameraUpdate);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Called repeatedly while the camera moves; only the scale label is updated here, not the
        // fence values.
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Center, radius, area text and center marker are refreshed only once a move has finished.
        setAreaTips();

        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    /**
     * 设置面积提示
     */
    private void setAreaTips() {
        // The screen center becomes the fence center; scale is meters per pixel at the current
        // zoom.
        centerPoint = aMap.getCameraPosition().target;
        scale = aMap.getScalePerPixel();

        // The radius covers a quarter of the screen width in pixels. For example, a width of 1080
        // gives 270 px; at 2.5 m per pixel, lengthR = (int)(2.5 × 270) = 675 m, with any fraction
        // truncated.
        int screenW =  ScreenUtils.getScreenWidth(activity) / 4;
        lengthR = (int) (scale * screenW);

        //设置面积提示
        tv_fence_area.setText(StringUtils.getArea(lengthR));

        //中心标志
        addMarkersToMap(centerPoint);
    }

    //请求设备列表
    Request<String> request = null;
    /**
     * Only a 200 status on a non-HEAD request is parsed; failures and other codes leave the map
     * without device markers.
     */
    HttpListener<String> getDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleDeviceData(jsonSTr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };


    //圆心图标标志
    Marker centerMarker = null;

    /**
     * 添加图标到地图
     * @param center
     */
    private void addMarkersToMap(LatLng center) {
        // Each call removes the previous center marker, unless it is already removed, so one
        // marker follows the camera.
        if (centerMarker != null) {
            if (!centerMarker.isRemoved()) {
                centerMarker.remove();
            }
        }

        MarkerOptions markerOption = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_msg_orange))
                .position(center)
                .draggable(false);

        centerMarker = aMap.addMarker(markerOption);
    }


    //当前位置
    private Marker loactionMarker = null;

    /**
     * Uses the last location held by the LeaAnder instance, with its coordinates as they are. With
     * no location, no marker is added, and retrueLocationCenter later shows a failure toast.
     */
    private void addLocationMarker() {
        LeaLocation leaLocation = LeaAnder.instance().leaLocation;
        if (leaLocation != null) {
            LatLng center = new LatLng(leaLocation.lat,leaLocation.lng);

            BitmapDescriptor locatonIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);

            MarkerOptions markerOption = new MarkerOptions()
                    .icon(locatonIcon)
                    .position(center)
                    .draggable(false);

            loactionMarker = aMap.addMarker(markerOption);
            // Not clickable, so it never opens the device info window adapter.
            loactionMarker.setClickable(false);
        }
    }

    /**
     * 找回自己
     */
    private void retrueLocationCenter() {
        if (loactionMarker != null) {
            // Centers on the stored location at zoom 14 with no tilt or bearing.
            CameraPosition cameraPosition = new CameraPosition(loactionMarker.getPosition(), 14, 0, 0);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            changeCamera(cameraUpdate);
        }else{
            com.brivoro.cattle.utils.T.centerErrorToast(activity,"定位失败");
        }
    }

    /**
     * 地图定位
     * @param aMapLocation
     */
    @Override
    protected void validMapLocaion(AMapLocation aMapLocation,boolean isFirstCreateFence) {

    }

    /**
     * 请求设备
     */
    private void requestDeviceList() {
        // GET request carrying the app token in the authentication header; the response goes to
        // getDeviceListener with what = 0.
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, getDeviceListener, false, false);
    }

    /**
     * Matched devices from handleDeviceData are appended here and then passed to the marker
     * overload.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();

    /**
     * 解析设备
     * @param content
     */
    private void handleDeviceData(String content){
         // Any exception during parsing or drawing is caught and ignored; devices parsed before
         // the failure stay in the list without being drawn.
         try {
             JSONArray jsonDevice = new JSONArray(content);
            for (int index = 0; index < jsonDevice.length(); index++) {
                DeviceBean animalDevice = JSONUtils.getAnimalDevice(jsonDevice.getJSONObject(index));

                 if (animalDevice != null) {
                     //筛选显示设备
                     ArrayList<String> devices_id = fenceCreateBean.devices_id;
                     String deviceId = animalDevice.id;

                     // The device is added once for each equal id, so a repeated id in devices_id
                     // adds it again and gives it a second marker.
                     for (int indesxOld = 0 ; indesxOld < devices_id.size(); indesxOld++) {
                         String oldId = devices_id.get(indesxOld);
                         if (oldId.equals(deviceId)) {
                             devices.add(animalDevice);
                         }
                     }
                 }
            }

             // Resolves to the ArrayList overload; the LatLng overload handles the center marker.
             addMarkersToMap(devices);
         } catch (Exception e) {
         }
    }

    /**
     * 在地图上添加设备
     * @param animalDevices
     */
    private void addMarkersToMap(ArrayList<DeviceBean> animalDevices) {

        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (int index=0; index < animalDevices.size(); index++) {

            final DeviceBean device = animalDevices.get(index);
            final int point_location = device.point_location;
            // Devices with point_location -1 get no marker and no POI lookup.
            if (point_location != -1) {

                LatLng myLatLng;
                // Values 0 and 3 use the stored coordinates directly; any other value goes through
                // the conversion below.
                if (point_location == 0 || point_location == 3) {
                    myLatLng = new LatLng(device.latitude, device.longitude);
                } else {
                    //84坐标系的经纬度需转换成高德坐标系
                    double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(device.latitude,device.longitude);
                    myLatLng = new LatLng(doubles[0], doubles[1]);
                }

                builder.include(myLatLng);

                // One POI task per device runs on the thread pool, so markers appear in completion
                // order. Both callbacks add a marker; only success also attaches the PoiItem.
                POIAroundTask mTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem)
                    {
                        ArrayList<Object> oList = new ArrayList<>();
                        oList.add(device);
                        oList.add(poiItem);

                        int resourceId = R.drawable.icon_camal_location;
                        // The state icon is used only when updated_at is non-empty and
                        // battery_voltage is not -1; otherwise the default icon is kept.
                        if (!device.updated_at.isEmpty() && device.battery_voltage != -1) {
                            resourceId = StringUtils.getAnimalStateResource(activity, device.battery_voltage, device.updated_at);
                        }
                        BitmapDescriptor locationMarker = BitmapDescriptorFactory.fromResource(resourceId);
                        MarkerOptions markerOption = new MarkerOptions()
                                .icon(locationMarker)
                                .position(myLatLng)
                                .title("title")
                                .snippet("Snippet")
                                .draggable(false);

                        Marker marker = aMap.addMarker(markerOption);
                        startGrowAnimation(marker);
                        // Element 0 is the device, read by the info window callbacks; element 1,
                        // when present, is the PoiItem.
                        marker.setObject(oList);

                        // Tracked so clearSelected can hide this marker's info window.
                        deviceMarkers.add(marker);
                    }

                    @Override
                    public void failedPOI() {
                        ArrayList<Object> oList = new ArrayList<>();
                        // Unlike the success branch, the list here holds the device alone.
                        oList.add(device);

                        int resourceId = R.drawable.icon_camal_location;
                        if (!device.updated_at.isEmpty() && device.battery_voltage != -1) {
                            resourceId = StringUtils.getAnimalStateResource(activity, device.battery_voltage, device.updated_at);
                        }
                        BitmapDescriptor locationMarker = BitmapDescriptorFactory.fromResource(resourceId);
                        MarkerOptions markerOption = new MarkerOptions()
                                .icon(locationMarker)
                                .position(myLatLng)
                                .title("title")
                                .snippet("Snippet")
                                .draggable(false);

                        Marker marker = aMap.addMarker(markerOption);
                        startGrowAnimation(marker);
                        marker.setObject(oList);

                        deviceMarkers.add(marker);
                    }
                },myLatLng,activity);

                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }

    /**
     * 重写生命周期
     */
    public void onPause() {
        // Forwards pause to the MapView, as its lifecycle requires.
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the MapView with the fragment.
        super.onDestroy();
        mapView.onDestroy();
    }

    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Confirms leaving circle mode; on confirm it calls removeFragment after 300 ms.
     */
    private void exitFragmentModle() {
        final NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeFragment();
                    }
                },300);
            }
        };

        dialog.setListener(clickListener);
        dialog.setTitle("退出圆形区域");
        dialog.setContent("此操作将退出当前绘制模式");
        dialog.setButton("确定");
        dialog.show();
    }

    /**
     * 删除资源
     */
    private void removeFragment() {
        // Destroys the map, removes the fragment registered under TAG, then lets the activity
        // restore its main UI if it implements IDialogShowModle. Any exception, such as a missing
        // tag, is swallowed.
        try {
            mapView.onDestroy();

            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TAG);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();

            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showMainModle();
            }
        } catch (Exception e) {

        }
    }
}
