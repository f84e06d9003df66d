/*
 * Lets the user mark a rectangular fence area over an AMap map and turns it into four geographic
 * corner coordinates. MapCropView reports the dragged rectangle in screen pixels through
 * locationRect, which stores five Points; the begin button freezes them into MapCropMaskView, and
 * the OK button converts each corner to a LatLng through the map's current projection. In editing
 * mode the result is posted as an EventFenceDraw; otherwise it is handed to FenceAddStep2Activity.
 * Around this, the fragment shows device markers placed after POI lookups, the user's location
 * marker, zoom and layer switching, and a live scale label.
 */
package com.brivoro.cattle.ui.fragment.fence.create;

import android.content.Intent;
import android.graphics.Point;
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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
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
import com.brivoro.cattle.ui.view.MapCropMaskView;
import com.brivoro.cattle.ui.view.MapCropView;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the camera listener for the scale label, the click listener for every button, and the
 * MapCropView location listener that receives the rectangle edges.
 */
public class FenceRectangleFragment extends BaseBundleMapFragment implements AMap.OnCameraChangeListener, View.OnClickListener, MapCropView.onLocationListener {
    /**
     * Bundle key for the boolean given to newInstance, read back in initData into isEditorFence.
     */
    private static final String ARG = "arg";
    /**
     * Used both as the log tag in locationRect and as the fragment tag removeFragment searches
     * for, so the host must add this fragment under this tag for removal to find it.
     */
    public static final String TAG = "[FenceRectangleFragment.class]";
    /**
     * True sends the finished rectangle out as an EventBus event; false opens the next creation
     * step instead.
     */
    private boolean isEditorFence = false;
    /**
     * True only until the first isCompleteMenu call, which leaves the mask's visibility untouched
     * that one time.
     */
    private boolean isFirstClip = true;

    private TextView tv_scale;
    //是否是矢量地图
    private boolean isVector = true;

    //视图
    private View mView;
    //缓存的定位maker
    private Marker loactionMarker = null;
    private AMap aMap;
    private MapView mapView;
    //缩放按钮
    private ImageView img_zoom_in, img_zoom_out, img_map_orign_switcher, img_map_marker_switcher;
    //喜爱地址
    private ImageView img_love_address;
    //定位
    private ImageView img_map_location_switcher, img_fence_loaction_mine;
    //菜单类型
    private LinearLayout ll_select_menu;
    //状态提示
    private LinearLayout ll_tips;
    private ImageView img_close_tips;
    //绘制bt
    private LinearLayout ll_begin_create;
    //完成绘制
    private LinearLayout ll_complete_create, ll_fence_complete_editor, ll_fence_complete_ok;
    //界面ui选项
    private UiSettings mUiSettings;
    //窗口适配器
    private MakerWinAdapter infoWinAdapter;
    //当前地图上的maker
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    private MapCropView view_map_crop;
    private MapCropMaskView view_map_crop_mask;
    /**
     * 矩形以及四点
     */
    private Point center = null;
    /**
     * Corners in screen pixels as reported by locationRect, all null until the first report;
     * finishActivity converts them with the camera the map has at that moment.
     */
    private Point up_left = null;
    private Point up_right = null;
    private Point bottom_left = null;
    private Point bottom_right = null;


    /**
     * The boolean becomes isEditorFence once initData runs.
     */
    public static FenceRectangleFragment newInstance(boolean arg) {
        FenceRectangleFragment fragment = new FenceRectangleFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG, arg);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.view_fence_rectangle, container, false);
        //实现离线地图
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        // MapView needs onCreate with the saved state before getMap is used in initMap; the other
        // lifecycle calls are forwarded in onResume, onPause, onDestroy and onSaveInstanceState.
        mapView = (MapView) mView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);

        img_map_orign_switcher = mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = mView.findViewById(R.id.img_map_marker_switcher);
        // Marker and location switchers are hidden here, while the own-location button is shown
        // and wired to retrueLocationCenter.
        img_map_marker_switcher.setVisibility(View.GONE);
        img_map_location_switcher = mView.findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);
        img_fence_loaction_mine = mView.findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.VISIBLE);

        img_zoom_out = mView.findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = mView.findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        mView.findViewById(R.id.ll_love).setVisibility(View.GONE);
        img_love_address = mView.findViewById(R.id.img_love_address);
        //比例尺
        tv_scale = mView.findViewById(R.id.tv_scale);
        //提示信息
        ll_select_menu = mView.findViewById(R.id.ll_select_menu);
        ll_tips = mView.findViewById(R.id.ll_tips);
        img_close_tips = mView.findViewById(R.id.img_close_tips);
        img_close_tips.setOnClickListener(this);
        //绘制button
        ll_begin_create = mView.findViewById(R.id.ll_begin_create);
        ll_begin_create.setOnClickListener(this);
        //完成绘制
        ll_complete_create = mView.findViewById(R.id.ll_complete_create);
        // The exit row keeps no field; only its click is needed to open the exit dialog.
        mView.findViewById(R.id.ll_remove_fragment_mode_all).setOnClickListener(this);
        ll_fence_complete_editor = mView.findViewById(R.id.ll_fence_complete_editor);
        ll_fence_complete_editor.setOnClickListener(this);
        ll_fence_complete_ok = mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);
        //图形canvas
        view_map_crop = mView.findViewById(R.id.view_map_crop);
        // Registers this fragment so every rectangle the user drags arrives in locationRect.
        view_map_crop.setLocationListener(this);
        view_map_crop_mask = mView.findViewById(R.id.view_map_crop_mask);

        return mView;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // Reads the flag stored by newInstance.
        isEditorFence = getArguments().getBoolean(ARG);
        // Controls are hidden while the map is set up and shown again after; initMap must run
        // before addLocationMarker, because the marker is added to aMap.
        chooseModeStyleUI(false);
        //初始化地图
        initMap();
        //初始化定位
        addLocationMarker();
        chooseModeStyleUI(true);
        // This first call starts in drawing mode: crop view and begin button shown, complete
        // buttons hidden.
        isCompleteMenu(false);
        getDeviceList();
    }


    /**
     * UI选项
     */
    private void chooseModeStyleUI(boolean isShow) {
        // Maps the flag to a visibility constant applied to the four map buttons.
        int visible = 0;
        if (isShow) {
            visible = View.VISIBLE;
        } else {
            visible = View.GONE;
        }
        img_map_orign_switcher.setVisibility(visible);
        img_fence_loaction_mine.setVisibility(visible);
        img_zoom_out.setVisibility(visible);
        img_zoom_in.setVisibility(visible);
        if(visible==View.GONE){
            // The menu bar uses INVISIBLE rather than GONE, so it keeps its space in the layout
            // while hidden.
            ll_select_menu.setVisibility(View.INVISIBLE);
        }else {
            ll_select_menu.setVisibility(visible);
        }
    }


    /**
     * Switches between drawing mode (false) and finished mode (true); any exception is caught and
     * ignored, and isFirstClip is cleared in both branches.
     */
    private void isCompleteMenu(boolean isComplete){
        try {
            if(isComplete){
                view_map_crop.setVisibility(View.GONE);
                view_map_crop_mask.setVisibility(View.VISIBLE);
                // Passes whatever corners locationRect last stored, which are still null if the
                // user never dragged a rectangle.
                view_map_crop_mask.setRecMask(center,up_left,up_right,bottom_left,bottom_right);
                ll_begin_create.setVisibility(View.GONE);
                ll_complete_create.setVisibility(View.VISIBLE);
            }else {
                view_map_crop.setVisibility(View.VISIBLE);
                // On the very first call, from initData, the mask keeps the visibility set by the
                // layout; on later calls returning to drawing hides it.
                if(isFirstClip==false){
                    view_map_crop_mask.setVisibility(View.GONE);
                }
                ll_begin_create.setVisibility(View.VISIBLE);
                ll_complete_create.setVisibility(View.GONE);
            }
            isFirstClip = false;
        }catch (Exception e){

        }
    }



    @Override
    public void onClick(View view) {
        Intent intent = null;
        boolean isAcitvity = false;
        // Dispatches by view id; note that img_zoom_out calls zoomMapStyle(true), which adds 2 to
        // the zoom level, and img_zoom_in subtracts 2.
        switch (view.getId()) {
            case R.id.ll_remove_fragment_mode_all:
                exitFragmentModle();
                break;
            case R.id.ll_begin_create:
                isCompleteMenu(true);
                break;
            case R.id.ll_fence_complete_ok:
                finishActivity();
                break;
            case R.id.img_close_tips:
                ll_tips.setVisibility(View.GONE);
                break;
            case R.id.ll_fence_complete_editor:
                isCompleteMenu(false);
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_fence_loaction_mine:
                retrueLocationCenter();
                break;
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
            default:
                break;
        }
        if (isAcitvity)
            startActivity(intent);
    }

    //===============================================地图=========================================================================
    private void finishActivity() {
        // Stays null in editing mode, so only the creation path starts a new activity after
        // finishing.
        Intent intent = null;
        // A non-null center is the only test that a rectangle was reported; all four corners are
        // set together in locationRect.
        if(center!=null){
        FenceCreateBean fence = new FenceCreateBean();
        // Marks the fence as a rectangle-shaped polygon; the type strings are read by whatever
        // consumes FenceCreateBean.
        fence.fenceDrawType = 1;
        fence.type = "Polygon";
        fence.polygon_type = "Rectangle";
        // Corners go in screen order up-left, up-right, bottom-right, bottom-left, each stored as
        // {latitude, longitude}; if the map was panned after drawing, the same screen pixels map
        // to a different place.
        ArrayList<double[]> gcj_points = new ArrayList<>();
            LatLng up_left_latlng = AmapUtils.getLatLngFromScreenPoint(aMap,up_left);
            gcj_points.add(new double[]{up_left_latlng.latitude,up_left_latlng.longitude});
            LatLng up_right_latlng = AmapUtils.getLatLngFromScreenPoint(aMap,up_right);
            gcj_points.add(new double[]{up_right_latlng.latitude,up_right_latlng.longitude});
            LatLng bottom_right_latlng = AmapUtils.getLatLngFromScreenPoint(aMap,bottom_right);
            gcj_points.add(new double[]{bottom_right_latlng.latitude,bottom_right_latlng.longitude});
            LatLng bottom_left_latlng = AmapUtils.getLatLngFromScreenPoint(aMap,bottom_left);
            gcj_points.add(new double[]{bottom_left_latlng.latitude,bottom_left_latlng.longitude});
        fence.setGCJ_Points(gcj_points);
        // Editing mode posts the result on the default EventBus and just finishes the host
        // activity.
        if(isEditorFence){
            EventFenceDraw eventFenceDraw = new EventFenceDraw();
            eventFenceDraw.fenceCreate = fence;
            EventBus.getDefault().post(eventFenceDraw);
        }else {
            intent = new Intent(activity,FenceAddStep2Activity.class);
            intent.putExtra("[FenceAddStep2Activity.class]",fence);
        }
        // The host activity finishes before startActivity is called below, so the next step opens
        // as the current one closes.
        activity.finish();
    }else {
            T.centerErrorToast(activity,"请先绘制矩形牧场区域");
        }
        if(intent!=null){
            startActivity(intent);
        }
    }

    /**
     * Guarded by aMap == null so listeners and the adapter are registered only once.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            //设置地图Maker窗口Adapter
            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                // The marker's object is the list built in addDeviceMarkers, whose element 0 is
                // always the DeviceBean; it is passed on under the "ActionRequest-DATA" key.
                @Override
                public void clickNavi(Marker marker) {
                    ArrayList devAndPoiList = (ArrayList) marker.getObject();
                    DeviceBean deviceBean = (DeviceBean) devAndPoiList.get(0);
                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    ArrayList devAndPoiList = (ArrayList) marker.getObject();
                    DeviceBean deviceBean = (DeviceBean) devAndPoiList.get(0);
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

            //地图图层切换
            changeMapStyle(true);

            // Built-in scale and zoom controls are turned off because tv_scale and the image
            // buttons replace them.
            mUiSettings = aMap.getUiSettings();
            //设置是否显示比例尺
            mUiSettings.setScaleControlsEnabled(false);
            //隐藏缩放按钮
            mUiSettings.setZoomControlsEnabled(false);
            //地图设置不可旋转
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            //地图目标
            CameraPosition cameraPosition =
                    new CameraPosition(aMap.getCameraPosition().target, 3, 0, 0);
            // Keeps the current target but sets zoom 3, tilt 0 and bearing 0, so the map opens
            // zoomed far out.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);


            changeCamera(cameraUpdate);
            // Registered after the initial animation is started; the label is also set once by
            // hand just below.
            aMap.setOnCameraChangeListener(this);
            //显示初始比例尺
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        }
    }


    /**
     * Both camera callbacks read the zoom from aMap rather than the passed position and refresh
     * the scale text.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        //显示实时比例尺
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        //显示实时比例尺
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    /**
     * 清空选中
     */
    private void clearSelected() {
        for (Marker marker : deviceMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * 切换地图图层
     */
    private void changeMapStyle(boolean isDefault) {
        // True re-applies the layer stored in isVector without flipping it (used by initMap);
        // false toggles it. The button icon always shows the layer the next tap switches to.
        if (isDefault) {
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


    /**
     * 放大 缩小
     */
    private void zoomMapStyle(boolean isOut) {
        CameraUpdate cameraUpdate = null;
        // Steps two zoom levels per tap, e.g. 10 becomes 12 or 8; no bound is applied here.
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom += 2;
        } else {
            zoom -= 2;
        }
        cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
        changeCamera(cameraUpdate);
    }

    /**
     * 传入CameraUpdate参数改变地图视角
     */
    private void changeCamera(CameraUpdate update) {
        // Every camera change in this fragment goes through here, so all moves are animated.
        aMap.animateCamera(update);
    }


    /**
     * 反编码为POI点---添加maker
     */
    @Override
    protected void addDeviceMarkers() {
        LatLngBounds.Builder latLngBounds = LatLngBounds.builder();
        // Iterates the device list held by the base class; each device with a usable position gets
        // one POI lookup.
        for (int i = 0; i < deviceBeens.size(); i++) {
            DeviceBean bean = deviceBeens.get(i);
            // A point_location of -1 means no usable position, so that device gets no marker.
            if (bean.point_location != -1) {
                LatLng myLatLng = null;
                // Types 0 and 3 are used as stored; other types go through
                // LatLngTransformUtils.Latlng84_To_Gcj02, whose result array is read as [latitude,
                // longitude].
                if (bean.point_location == 0 || bean.point_location == 3) {
                    myLatLng = new LatLng(bean.latitude, bean.longitude);
                } else {
                    double[] latLng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    myLatLng = new LatLng(latLng[0], latLng[1]);
                }
                latLngBounds.include(myLatLng);
                // An effectively final copy so the anonymous callback can capture the position.
                LatLng finalMyLatLng = myLatLng;
                // Each task runs on the shared thread pool, so lookups overlap and markers are
                // added in completion order, not list order.
                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem) {
                        // List layout is [DeviceBean, PoiItem]; the info window callbacks only
                        // read index 0.
                        ArrayList devAndPoiList = new ArrayList();
                        devAndPoiList.add(bean);
                        devAndPoiList.add(poiItem);
                        int resId = R.drawable.icon_camal_location;
                        // Falls back to the default icon unless updated_at is non-empty and
                        // battery_voltage is not -1; updated_at must not be null here.
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resId);
                        MarkerOptions markerOption = new MarkerOptions()
                                .icon(bitmapDescriptor)
                                .position(finalMyLatLng)
                                .title("title")
                                .snippet("Snippet")
                                .draggable(false);
                        Marker marker = aMap.addMarker(markerOption);
                        // 设置marker动画效果
                        startGrowAnimation(marker);
                        marker.setObject(devAndPoiList);
                        deviceMarkers.add(marker);

                    }

                    //poi反编码为空也要添加
                    @Override
                    public void failedPOI() {
                        ArrayList devAndPoiList = new ArrayList();
                        devAndPoiList.add(bean);
                        int resId = R.drawable.icon_camal_location;
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resId);
                        MarkerOptions markerOption = new MarkerOptions()
                                .icon(bitmapDescriptor)
                                .position(finalMyLatLng)
                                .title("title")
                                .snippet("Snippet")
                                .draggable(false);
                        Marker marker = aMap.addMarker(markerOption);
                        // 设置marker动画效果
                        startGrowAnimation(marker);
                        marker.setObject(devAndPoiList);
                        deviceMarkers.add(marker);
                    }
                }, myLatLng, activity);
                poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    //=======================================  定位刷新  ===============================================================
    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstCreateFence) {

    }

    /**
     * 添加当前定位maker
     */
    private void addLocationMarker() {
        // Read once from the LeaAnder singleton; the coordinates are used as given, with no
        // conversion, and nothing here moves the marker later.
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            LatLng myLatLng = new LatLng(location.lat, location.lng);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions()
                    .icon(bitmapDescriptor)
                    .position(myLatLng)
                    .draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            // Not clickable, so tapping it opens no info window.
            loactionMarker.setClickable(false);
        }
    }

    private void retrueLocationCenter() {
        // Centers on the stored marker at zoom 14; without a marker an error message is shown
        // instead.
        if (loactionMarker != null) {
            CameraPosition cameraPosition =
                    new CameraPosition(loactionMarker.getPosition(), 14, 0, 0);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            changeCamera(cameraUpdate);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }

    @Override
    public void locationRect(int startX, int startY, int endX, int endY) {
        L.i(TAG,String.format("startX:%s,startY:%s,endX:%s,endY:%s",startX,startY,endX,endY));
        // Example: start (100,200), end (500,600) gives center (200,200), which is half the width
        // and height rather than the midpoint (300,400), and corners (100,200), (500,200),
        // (100,600), (500,600). If end is left of or above start, up_left is not the visual
        // top-left.
        center = new Point(Math.abs(endX-startX)/2,Math.abs(endY-startY)/2);
        up_left = new Point(startX,startY);
        up_right = new Point(endX,startY);
        bottom_left = new Point(startX,endY);
        bottom_right = new Point(endX,endY);
    }




    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle call is forwarded to MapView after the superclass call.
        mapView.onPause();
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
        // Saves the MapView state into the same bundle its onCreate later reads.
        mapView.onSaveInstanceState(outState);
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

    private void exitFragmentModle() {
        // Asks for confirmation before leaving drawing mode; only the confirm callback acts.
        NormalDialog normalDialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener listener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                // The 300 ms delay runs removeFragment later on the looper of the thread that
                // handled the confirm click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeFragment();
                    }
                }, 300);
            }
        };
        normalDialog.setListener(listener);
        normalDialog.setTitle("退出矩形区域");
        normalDialog.setContent("此操作将退出当前绘制模式");
        normalDialog.setButton("确定");
        normalDialog.show();
    }

    private void removeFragment() {
        try {
            // The map is destroyed before the transaction; any exception in this method is caught
            // and ignored.
            mapView.onDestroy();
            FragmentManager manager = getFragmentManager();
            // Finds the fragment by TAG, so it must have been added with that tag.
            Fragment fragment = manager.findFragmentByTag(TAG);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            // commit is asynchronous, so the fragment is still attached when showMainModle runs
            // below.
            transaction.commit();
            // Only a host implementing IDialogShowModle is told to show its main mode again.
            if (activity instanceof BaseBundleMapFragment.IDialogShowModle) {
                BaseBundleMapFragment.IDialogShowModle iDialogShowModle = (BaseBundleMapFragment.IDialogShowModle) activity;
                iDialogShowModle.showMainModle();
            }
        } catch (Exception e) {
        }
    }

}
