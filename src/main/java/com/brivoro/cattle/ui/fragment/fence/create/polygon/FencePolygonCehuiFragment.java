/*
 * Lets the user outline a polygon fence on an AMap map by walking and adding the current location
 * fix as each vertex. initData reads the edit-mode flag, sets up the map and the bottom menu,
 * clears any drawing state, and starts location and the device list. Each fix stored by
 * validMapLocaion becomes curPoint. The add-point button appends curPoint, drawing a vertex marker
 * and a segment to the previous vertex. The end button closes three or more vertices into a filled
 * polygon. The OK button hands the points on, by EventBus in edit mode or to the step-2 activity
 * otherwise, and finishes the host. savePoints, saveMarkers, saveLines, fencePolygon and
 * indexPoint are shared drawing state; initCreate resets them together.
 */
package com.brivoro.cattle.ui.fragment.fence.create.polygon;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.FenceAddStep2Activity;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseBundleMapFragment;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.AmapFenceStyle;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 自定义绘制
 */
public class FencePolygonCehuiFragment extends BaseBundleMapFragment implements View.OnClickListener, AMap.OnCameraChangeListener {
    /**
     * removeFragment and removeFragmentPolygon look this fragment up by this tag, so the fragment
     * has to be added to its FragmentManager under it.
     */
    public static final String TAG = "[FencePolygonCehuiFragment.class]";
    /**
     * Bundle key for the edit-mode flag; newInstance writes it and initData reads it back into
     * isEditorFence.
     */
    private static final String ARG = "arg";

    private View mView;

    /**
     * 地图View
     */
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    private MakerWinAdapter infoWinAdapter;

    /**
     * 地图控件
     */
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out, img_zoom_in;
    private TextView tv_scale;
    private ImageView img_love_address;


    private LinearLayout ll_select_menu;
    private LinearLayout ll_begin_create;//开始绘制
    private LinearLayout ll_fence_end_editor;//停止编辑
    private LinearLayout ll_fence_add_point;//添加定位点
    private LinearLayout ll_complete_create;//完成绘制
    private LinearLayout ll_fence_complete_retry;//重新绘制
    private LinearLayout ll_fence_complete_ok;//完成绘制


    /**
     * 是否从编辑跳入
     */
    private boolean isEditorFence = false;

    /**
     * 地图标志
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    /**
     * 地图矢量图
     */
    private boolean isVector = true;

    /**
     * 当前位置标志
     */
    private Marker loactionMarker = null;
    /**
     * 当前绘制点
     */
    private LatLng curPoint = null;
    /**
     * 保存点
     */
    private ArrayList<LatLng> savePoints = new ArrayList<>();
    /**
     * 保存marker
     */
    private ArrayList<Marker> saveMarkers = new ArrayList<>();
    /**
     * 保存的线段
     */
    private ArrayList<Polyline> saveLines = new ArrayList<>();
    /**
     * 闭合多边形
     */
    private Polygon fencePolygon = null;
    /**
     * 点坐标，标记第一个点位
     */
    private int indexPoint = 0;

    /**
     * Passing true marks an edit of an existing fence: finishActivity then posts the points as an
     * EventFenceDraw event instead of opening FenceAddStep2Activity.
     */
    public static FencePolygonCehuiFragment newInstance(boolean arg) {
        FencePolygonCehuiFragment fragment = new FencePolygonCehuiFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.view_fence_polygon_cehui, container, false);

        // The offline cache directory is set before mapView.onCreate below, so it is already in
        // place when the map view is created.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        //=== 地图相关 ==============================================================
        //布局
        mapView = (TextureMapView) mView.findViewById(R.id.mapView);
        //创建地图
        mapView.onCreate(savedInstanceState);
        //地图 按钮
        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        // The marker and location switchers are not used in this mode; chooseModeStyleUI never
        // shows them again.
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
        mView.findViewById(R.id.ll_love).setVisibility(View.GONE);//隐藏云标记点
        img_love_address = (ImageView) mView.findViewById(R.id.img_love_address);
        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);


        //绘制按钮
        ll_select_menu = (LinearLayout) mView.findViewById(R.id.ll_select_menu);//下面导航栏

        // Both exit buttons ask for confirmation first; the "all" button returns the host to its
        // main mode, and the polygon button returns it to polygon mode.
        mView.findViewById(R.id.ll_remove_fragment_mode_all).setOnClickListener(this);//全部退出
        mView.findViewById(R.id.ll_remove_fragment_mode_polygon).setOnClickListener(this);//退出编辑状态

        ll_begin_create = (LinearLayout) mView.findViewById(R.id.ll_begin_create);//开始绘制
        //点击编辑状态
        ll_fence_end_editor = (LinearLayout) mView.findViewById(R.id.ll_fence_end_editor);
        ll_fence_end_editor.setOnClickListener(this);
        //添加定位点
        ll_fence_add_point = (LinearLayout) mView.findViewById(R.id.ll_fence_add_point);
        ll_fence_add_point.setOnClickListener(this);

        ll_complete_create = (LinearLayout) mView.findViewById(R.id.ll_complete_create);//完成绘制
        //重新绘制
        ll_fence_complete_retry = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_retry);
        ll_fence_complete_retry.setOnClickListener(this);
        //完成绘制按钮
        ll_fence_complete_ok = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);
        return mView;
    }

    @Override
    protected void initData(boolean isScreenChanged) {
        // getArguments() is only non-null when the fragment was built through newInstance, so that
        // factory is required.
        isEditorFence = getArguments().getBoolean(ARG);
        // The map controls are hidden while initMap runs and shown again right after; showMenu
        // then slides the bottom bar up into view.
        chooseModeStyleUI(false);
        initMap();
        chooseModeStyleUI(true);
        showMenu();

        // Passing false shows the start-drawing buttons and runs initCreate, so the drawing lists
        // begin empty.
        isCompleteMenu(false);//初始化按钮状态

        initSensor();
        // Location results come back through validMapLocaion, which keeps curPoint current for the
        // add-point button.
        initAMapLocation();//定位

        getDeviceList();//获取设备列表
    }

    /**
     * 隐藏，恢复地图视图
     *
     * @param isShow true 显示 false 隐藏
     */
    private void chooseModeStyleUI(boolean isShow) {
        // When hiding, the bottom bar is set INVISIBLE rather than GONE, so it keeps its place in
        // the layout and its measured height.
        int visible = View.GONE;
        if (isShow) {
            visible = View.VISIBLE;
        }
        img_map_orign_switcher.setVisibility(visible);
        img_fence_loaction_mine.setVisibility(visible);
        img_zoom_out.setVisibility(visible);
        img_zoom_in.setVisibility(visible);

        if (visible == View.GONE) {
            ll_select_menu.setVisibility(View.INVISIBLE);
        } else {
            ll_select_menu.setVisibility(visible);
        }
    }

    private void showMenu() {
        ll_select_menu.setVisibility(View.VISIBLE);
        // The bar starts moveHeight pixels below its spot and slides up over 300 ms; for example,
        // a 120 px bar starts 120 px lower. If the bar has not been laid out yet, getHeight
        // returns 0 and nothing moves.
        int moveHeight = ll_select_menu.getHeight();
        TranslateAnimation animation = new TranslateAnimation(0, 0, moveHeight, 0);
        animation.setDuration(300);
        ll_select_menu.startAnimation(animation);
    }


    /**
     * 界面修饰
     *
     * @param isComplete true 完成设置 false 初始化 按钮设置
     */
    private void isCompleteMenu(boolean isComplete) {
        // The false branch also discards every drawn point, marker, line and polygon through
        // initCreate, so "retry" and first setup both start from an empty fence.
        if (isComplete) {
            ll_begin_create.setVisibility(View.GONE);
            ll_complete_create.setVisibility(View.VISIBLE);
        } else {
            ll_begin_create.setVisibility(View.VISIBLE);
            ll_complete_create.setVisibility(View.GONE);
            initCreate();//构建前置数据
        }
    }

    @Override
    public void onClick(View v) {
        boolean isJump = false;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_remove_fragment_mode_all:
                exitFragmentModle();
                break;

            case R.id.ll_fence_complete_ok:// 完成绘制

                finishActivity();

                break;
            case R.id.ll_remove_fragment_mode_polygon:
                exitFragmentPloygon();
                break;
            case R.id.ll_fence_end_editor://绘制结束
                completeCreateFence();
                break;
            case R.id.ll_fence_add_point://添加一个定位点
                // With vertices already stored, the new fix is checked against the last vertex.
                // With none stored, the first fix is taken as-is once any location has arrived.
                if (savePoints.size() > 0) {
                    LatLng lastLatLng = savePoints.get(savePoints.size() - 1);//先取历史最新一个点.
                    // validMapLocaion builds a new LatLng for every fix, so an identical reference
                    // means no new fix has come in since the last vertex was added.
                    if (curPoint == lastLatLng) {
                        T.centerErrorToast(activity, "添加定位点距离须大于5米");
                        return;
                    }
                    // A false result rejects the point with the same more-than-5-metres message as
                    // the unchanged-fix case above.
                    boolean isValid = AmapUtils.isValidLocaionPoint(lastLatLng, curPoint);//判断 最新定位点离 曾经划的线
                    if (isValid) {
                        addFenceCreatePoint(curPoint);
                    } else {
                        T.centerErrorToast(activity, "添加定位点距离须大于5米");
                    }
                } else {
                    // curPoint stays null until the first location callback, so tapping before any
                    // fix only shows a toast.
                    if (curPoint != null) {
                        addFenceCreatePoint(curPoint);
                    } else {
                        T.centerErrorToast(activity, "暂无有效定位点");
                    }
                }
                break;
            case R.id.ll_fence_complete_retry://重新绘制

                //初始化相关参数
                requestAmapLocation();
                isCompleteMenu(false);
                break;


            case R.id.img_map_orign_switcher://地图类型切换
                changeMapStyle(false);
                break;
            case R.id.img_fence_loaction_mine: //回到当前位置
                retrueLocationCenter();
                break;
            // img_zoom_out passes true, which raises the zoom level by 2; img_zoom_in lowers it by
            // 2.
            case R.id.img_zoom_out:    //放大
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:   //缩小
                zoomMapStyle(false);
                break;
        }
        if (isJump) {
            startActivity(intent);
        }
    }

    /**
     * 完成页面要做的事
     */
    private void finishActivity() {

        Intent intent = null;

        // At least three vertices are required. With two points only the toast appears and the
        // activity stays open.
        if (savePoints.size() > 2) {
            FenceCreateBean fence = new FenceCreateBean();
            fence.fenceDrawType = 0;//区分是自定义绘制还是常规
            fence.type = "Polygon";
            // Each vertex is stored as a {latitude, longitude} pair, in the order it was added,
            // which is also the polygon's edge order.
            ArrayList<double[]> gcj_points = new ArrayList<>();
            for (LatLng latLng : savePoints) {
                double[] latlngDouble = {latLng.latitude, latLng.longitude};
                gcj_points.add(latlngDouble);
            }
            fence.setGCJ_Points(gcj_points);

            // In edit mode the fence goes to EventFenceDraw subscribers through the default
            // EventBus. Otherwise it travels as an extra to the step-2 activity.
            if (isEditorFence) {
                EventFenceDraw event = new EventFenceDraw();
                event.fenceCreate = fence;
                EventBus.getDefault().post(event);
            } else {
                intent = new Intent(activity, FenceAddStep2Activity.class);
                intent.putExtra("[FenceAddStep2Activity.class]", fence);
            }


            // The host activity is finished first; the step-2 activity, when one is built, is
            // started only after this call.
            activity.finish();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
        if (intent != null) {
            startActivity(intent);
        }
    }


    /**
     * 地图初始化
     */
    private void initMap() {
        // The null check makes setup run once, even if initData runs again later.
        if (aMap == null) {
            aMap = mapView.getMap();

            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    // Element 0 of a device marker's object is the DeviceBean, because both POI
                    // callbacks in addDeviceMarkers add the bean first.
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList<Object>) marker.getObject()).get(0);
                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList<Object>) marker.getObject()).get(0);
                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }
            });

            // Tapping empty map closes any open device info window.
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    clearSelected();
                }
            });

            aMap.setInfoWindowAdapter(infoWinAdapter);
            // true applies the current isVector choice without toggling it.
            changeMapStyle(true);

            //隐藏高德地图图标
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            // Rotation gestures are turned off, together with the SDK's own scale and zoom
            // controls hidden above.
            aMap.getUiSettings().setRotateGesturesEnabled(false);//设置源生控件不显示

            // The camera starts at zoom 3 on the current target. The first location fix later
            // moves it to the user at zoom 14.
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    aMap.getCameraPosition().target, 3, 0, 0//设置默认缩放
            ));//设置摄像机

            changeCamera(camera);
            aMap.setOnCameraChangeListener(this);
            // The scale label is set once here and then refreshed by both camera-change callbacks
            // below.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Keeps the scale label in step with the zoom while the camera moves; onCameraChangeFinish
        // sets it once more for the final zoom.
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    private void clearSelected() {
        for (Marker marker : deviceMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * 修改地图样式
     *
     * @param isDefault true 按当前样式设置 false 切换样式
     */
    private void changeMapStyle(boolean isDefault) {
        // true only re-applies the type that matches isVector. false switches to the other type
        // and flips isVector, so two taps return to the start.
        if (isDefault) {
            if (isVector) {
                aMap.setMapType(4);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);//设置地图卫星图
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            }

        } else {
            if (isVector) {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);//设置地图卫星图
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
     * 地图缩放
     *
     * @param isOut true 放大 false 缩小
     */
    private void zoomMapStyle(boolean isOut) {

        // The zoom changes in steps of 2 with no bounds check here; for example, 14 becomes 16
        // when zooming in and 12 when zooming out.
        float zoom = aMap.getCameraPosition().zoom;

        if (isOut) {
            zoom += 2;
        } else {
            zoom -= 2;

        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /*==========定位相关============================ */


    /**
     * 移动到视野范围内
     *
     * @param update
     */
    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    /*===========电子围栏相关===================================*/
    /**
     * 添加设备标志
     */
    @Override
    protected void addDeviceMarkers() {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (int i = 0; i < deviceBeens.size(); i++) {
            final DeviceBean bean = deviceBeens.get(i);

            // point_location -1 means the device has no usable position, so it gets no marker.
            // Values 0 and 3 are used as given; any other value goes through the WGS-84 to GCJ-02
            // conversion.
            int point_location = bean.point_location;
            if (point_location == -1) {
                continue;
            }


            LatLng latLng;
            if (point_location == 0 || point_location == 3) {
                latLng = new LatLng(bean.latitude, bean.longitude);
            } else {//WGS84 转 GCJ02
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }
            builder.include(latLng);
            final LatLng myLatLng = latLng;
            // One POI lookup runs per device on the thread-pool executor, so lookups overlap.
            // Markers therefore join deviceMarkers in the order the lookups finish, not the order
            // of deviceBeens.
            final POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                @Override
                public void successPOI(PoiItem poiItem) {
                    // On success the marker object holds the bean at index 0 and the POI at index
                    // 1. failedPOI stores the bean alone.
                    ArrayList<Object> beans = new ArrayList<>();
                    beans.add(bean);
                    beans.add(poiItem);

                    int resId = R.drawable.icon_camal_location;//默认 不在线图标
                    // updated_at must be non-null here. An empty timestamp or a voltage of -1
                    // keeps the default offline icon.
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {//设置 在线图标
                        resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }

                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
                    MarkerOptions markerOption = new MarkerOptions()
                            .icon(descriptor)
                            .position(myLatLng)
                            .title("title")
                            .snippet("Snippet")
                            .draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    startGrowAnimation(marker);
                    marker.setObject(beans);
                    // deviceMarkers is what clearSelected walks to close info windows on a map
                    // tap.
                    deviceMarkers.add(marker);
                }

                @Override
                public void failedPOI() {
                    ArrayList<Object> beans = new ArrayList<>();
                    beans.add(bean);

                    int resId = R.drawable.icon_camal_location;//默认 不在线图标
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {//设置 在线图标
                        resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }

                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
                    final MarkerOptions markerOption = new MarkerOptions()
                            .icon(descriptor)
                            .position(myLatLng)
                            .title("title")
                            .snippet("Snippet")
                            .draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    startGrowAnimation(marker);
                    marker.setObject(beans);
                    deviceMarkers.add(marker);
                }
            }, myLatLng, activity);
            poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstLocaitonSuccess) {
        // A fresh LatLng per fix is what lets the add-point handler detect an unchanged fix by
        // reference.
        LatLng curLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

        curPoint = curLatLng;//保存当前点

        // On the first fix the position marker is created, handed to the base class, and the
        // camera jumps to zoom 14. Later fixes only move the existing marker.
        if (isFirstLocaitonSuccess) {//第一次定位 显示定位点，设置摄像头
            addLocationMarker(curLatLng);
            setLocationMarker(loactionMarker);
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    curLatLng, 14, 0, 0//设置位置
            ));//设置摄像机
            changeCamera(camera);
        } else {
            changeLocationMarker(curLatLng);
        }

    }

    /**
     * A null position creates no marker, so loactionMarker stays null and retrueLocationCenter
     * reports failure.
     */
    private void addLocationMarker(LatLng latLng) {

        if (latLng != null) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);

            MarkerOptions markerOption = new MarkerOptions()
                    .icon(descriptor)
                    .position(latLng)
                    .draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            // The anchor at 0.5, 0.5 centres the icon on the fix instead of pinning its bottom
            // edge there.
            loactionMarker.setAnchor(0.5f, 0.5f);//设置中心点
            loactionMarker.setClickable(false);//设置不可点击。

        }
    }

    /**
     * Fixes that arrive while loactionMarker is null are ignored here; only curPoint is updated
     * for them.
     */
    private void changeLocationMarker(LatLng latLng) {
        if (loactionMarker != null) {
            loactionMarker.setPosition(latLng);
        }
    }


    /**
     * 初始化当前绘制所用数据
     */
    private void initCreate() {
        // Resetting indexPoint makes the next vertex marker use the blue first-point icon again.
        indexPoint = 0;//标记第一个点位

        savePoints.clear();
        // The current-position marker is also taken off the map as part of the reset.
        if (loactionMarker != null) {
            loactionMarker.remove();
        }
        for (Marker marker : saveMarkers) {
            marker.remove();
        }
        saveMarkers.clear();
        for (Polyline polyline : saveLines) {
            polyline.remove();
        }
        saveLines.clear();
        // The closed polygon from a previous completion is removed, so a retry starts with an
        // empty map overlay.
        if (fencePolygon != null) {
            fencePolygon.remove();
        }

    }

    /**
     * 添加一个多边形点
     *
     * @param latLng 新增点
     */
    void addFenceCreatePoint(final LatLng latLng) {
        // The point must be appended before addSaveLine, which reads the last two entries of
        // savePoints. For example, adding a third point draws the segment from index 1 to index 2.
        savePoints.add(latLng);
        addSaveMarker(latLng);
        addSaveLine();
    }

    /**
     * 添加边点标记
     */
    private void addSaveMarker(final LatLng latLng) {
        BitmapDescriptor descriptor;
        // Only the first vertex after a reset gets the blue icon; every later one is yellow, so
        // the start of the outline stays visible.
        if (indexPoint == 0) {
            descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker_circle);
        } else {
            descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_yellow_marker_circle);
        }
        indexPoint++;
        MarkerOptions markerOption = new MarkerOptions()
                .icon(descriptor)
                .position(latLng)
                .draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setAnchor(0.5f, 0.5f);//设置中心点
        saveMarkers.add(marker);
    }

    /**
     * 保存点的内部线
     */
    private void addSaveLine() {
        // The first point has no predecessor, so no line is drawn for it. The edge closing the
        // last vertex back to the first is never drawn as a line; the polygon supplies it.
        int count = savePoints.size();
        if (count > 1) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(10);
            polylineOptions.color(getResources().getColor(R.color.fence_yellow));
            polylineOptions.add(savePoints.get(count - 2), savePoints.get(count - 1));
            Polyline polyline = aMap.addPolyline(polylineOptions);
            saveLines.add(polyline);
        }
    }

    /**
     * 完成范围绘制
     */
    void completeCreateFence() {
        // The same three-vertex minimum as finishActivity applies. The segment lines come off the
        // map, but the vertex markers stay on top of the filled polygon.
        if (savePoints.size() > 2) {
            isCompleteMenu(true);//切换绘制按钮
            for (Polyline polyline : saveLines) {//去掉中间划线
                polyline.remove();
            }
            addFencePolygon();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
    }

    /**
     * 添加闭合多边形
     */
    private void addFencePolygon() {
        PolygonOptions polygonOptions = new PolygonOptions();
        // A polygon joins its last vertex back to the first, which supplies the closing edge the
        // segment lines lacked.
        polygonOptions.addAll(savePoints);

        polygonOptions.strokeWidth(4).strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor());
        fencePolygon = aMap.addPolygon(polygonOptions);
    }

    /**
     * 移动镜头到当前的位置
     */
    private void retrueLocationCenter() {
        // Recentring needs the position marker from the first fix and uses zoom 14, the same level
        // as that first fix.
        if (loactionMarker != null) {
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    loactionMarker.getPosition(), 14, 0, 0//设置位置
            ));
            changeCamera(camera);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The map view is paused and the base class's location updates are torn down together.
        mapView.onPause();
        destroyLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void initListener(boolean isScreenChanged) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean isScreenChanged) {

    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }

    /*================Activity与Fragment联系=========================== */

    private void exitFragmentModle() {//退出绘制模式
        // After confirmation, removeFragment runs 100 ms later through a Handler posted on the
        // thread that handled the click.
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeFragment();
                    }
                }, 100);
            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("退出自定义区域");
        dialog.setContent("此操作将退出当前绘制模式");
        dialog.setButton("确定");
        dialog.show();

    }

    private void removeFragment() {
        try {
            // The map view is destroyed before the fragment is removed. Any exception in these
            // steps is swallowed, and the host activity is then not told to change mode.
            mapView.onDestroy();
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            // Only a host activity that implements IDialogShowModle is switched back to its main
            // mode.
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showMainModle();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Works like exitFragmentModle, except the removal runs at once on confirm and the host goes
     * back to polygon mode.
     */
    private void exitFragmentPloygon() {//退出绘制模式
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                removeFragmentPolygon();
            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("退出自定义区域");
        dialog.setContent("此操作将退出当前绘制模式");
        dialog.setButton("确定");
        dialog.show();

    }

    private void removeFragmentPolygon() {
        try {
            mapView.onDestroy();
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            // The host returns to polygon mode instead of main mode; this is the only difference
            // from removeFragment.
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showPolygonModle();
            }
        } catch (Exception e) {

        }
    }


}
