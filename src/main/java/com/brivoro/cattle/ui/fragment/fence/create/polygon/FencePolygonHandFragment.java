/*
 * Builds a polygon fence by hand on an AMap TextureMapView. The user pans the map and taps add
 * point: each tap appends curPoint, the camera target from the last camera stop, to savePoints,
 * drops a marker and draws a yellow segment back to the previous point. Ending the drawing with at
 * least three points swaps the segments for a filled polygon and moves ViewState from 0 (create)
 * to 1 (complete). In complete mode a saved point can be picked, which gives state 2 with a
 * draggable editor marker; confirming or deleting rewrites savePoints, and reInitCreate then
 * redraws every overlay from that list. The final confirm packs the points into a FenceCreateBean,
 * either posts it as an EventFenceDraw (editing an existing fence) or starts
 * FenceAddStep2Activity, and finishes the host activity.
 */
package com.brivoro.cattle.ui.fragment.fence.create.polygon;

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
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.EventAddressPoi;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.map.adapter.MakerWinHandAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.FenceAddStep2Activity;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseBundleMapFragment;
import com.brivoro.cattle.ui.widgets.dialog.HandEditorPointDialog;
import com.brivoro.cattle.ui.widgets.dialog.LoveAddressDialog;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.AmapFenceStyle;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.FormatStrUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as click, marker-drag and camera listener for the map, and as callback for the
 * favourite-address and manual-coordinate dialogs, so all user input for the drawing flows back
 * through this one object.
 */
public class FencePolygonHandFragment extends BaseBundleMapFragment implements View.OnClickListener, AMap.OnMarkerDragListener, AMap.OnCameraChangeListener,
        LoveAddressDialog.ILoveAddressDialog, HandEditorPointDialog.IHandEditorPointDialog {

    /**
     * Used with findFragmentByTag when the fragment removes itself, so removal finds this fragment
     * only if it was added under this same tag.
     */
    public static final String TAG = "[FencePolygonHandFragment.class]";

    /**
     * Bundle key for the editing flag that newInstance writes and initData reads back.
     */
    private static final String ARG = "arg";

    /**
     * The flag chosen here later decides whether finishActivity publishes the fence over EventBus
     * (true) or opens the next creation step (false).
     */
    public static FencePolygonHandFragment newInstance(boolean isEditorFence) {
        FencePolygonHandFragment fragment = new FencePolygonHandFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG, isEditorFence);
        fragment.setArguments(args);
        return fragment;
    }

    // UI
    private View mView;
    /**
     * Every lifecycle call (create, resume, pause, destroy, save state) is forwarded to this view
     * by hand further down.
     */
    private TextureMapView mapView;
    private TextView tv_fence_tips;

    /**
     * Toggles the map type; its icon is switched together with isVector in changeMapStyle.
     */
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;

    private LinearLayout ll_love;
    private LinearLayout ll_scale;
    private TextView tv_scale;

    private LinearLayout ll_tips;
    private ImageView img_close_tips;

    private LinearLayout ll_select_menu;

    //select menu
    private LinearLayout ll_begin_create;
    private LinearLayout ll_fence_end_editor;
    private LinearLayout ll_fence_add_point;

    // complete
    private LinearLayout ll_complete_create;
    private LinearLayout ll_fence_complete_retry;
    private LinearLayout ll_fence_complete_ok;

    // fence editor
    private LinearLayout ll_menu_editor;
    private LinearLayout ll_fence_delete_point;
    private LinearLayout ll_fence_editor_ok;

    // MAP
    private AMap aMap;
    private UiSettings mUiSettings;
    /**
     * Info-window adapter whose click callbacks drive device navigation, tracking, manual
     * coordinate entry and the selection of a saved point for editing.
     */
    private MakerWinHandAdapter infoWinAdapter;

    // Data
    private boolean isEditorFence = false;
    /**
     * Read only by isCompleteMenu, so every change to it is followed by a call to isCompleteMenu
     * to bring the menus in line.
     */
    private int ViewState = 0;// 0 创建模式  1 完成模式  2 编辑点模式

    private LoveAddressDialog loveAddressDialog = null;

    /**
     * At most one favourite-address marker exists; a new pick removes the previous one first.
     */
    private Marker addressMarker = null;

    // 编辑点
    private boolean isClickEditorPoint = false;  // 记录手动触摸的改变方法
    /**
     * Position of the vertex being edited; removeCurrentPoint and addCurrentPoint compare it with
     * == against the savePoints entries to find the one to drop or replace.
     */
    private LatLng preEditorLatLng = null;
    /**
     * Draggable marker shown in state 2; on confirm its current position replaces the vertex
     * matched by preEditorLatLng.
     */
    private Marker editorMarker = null;
    // 手动输入
    private TextView tv_win_lng = null;
    /**
     * Coordinate labels of an open info window, captured in clickEditorMarker and rewritten with
     * eight decimals at each camera stop.
     */
    private TextView tv_win_lat = null;
    private HandEditorPointDialog handEditorPointDialog = null;

    /**
     * Device markers added asynchronously by addDeviceMarkers; clearSelected hides their info
     * windows on a map tap.
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    /**
     * Current map style flag: true pairs with map type 4, false with map type 2.
     */
    private boolean isVector = true;

    //Location
    private com.amap.api.maps.model.Marker centerMarker = null;
    /**
     * Set when a centre marker is added, so that the next camera stop places that marker at the
     * map's centre pixel; it is cleared after that stop.
     */
    private boolean isFirstLocation = false;
    private com.amap.api.maps.model.Marker loactionMarker = null;

    // Create
    private boolean isFirstCreateFence = true;
    /**
     * Candidate vertex consumed by addFenceCreatePoint; it is set by each camera stop, by a
     * favourite address and by manually entered coordinates.
     */
    private LatLng curPoint = null;

    /**
     * Fence vertices in drawing order; saveMarkers and saveLines are the map overlays drawn from
     * this list and are rebuilt from it after every edit.
     */
    private ArrayList<LatLng> savePoints = new ArrayList<>();
    private ArrayList<Marker> saveMarkers = new ArrayList<>();
    private ArrayList<Polyline> saveLines = new ArrayList<>();
    private Polygon fencePolygon = null;
    /**
     * True once a polygon is on the map; editorSavePointMarker ignores point selection until then.
     */
    private boolean isCompleteCreate = false;


    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every control; the map itself is configured later in
        // initMap, which needs the view created here.
        mView = getLayoutInflater().inflate(R.layout.view_fence_polygon_hand, container, false);

        // Registration is needed for onEventAddressPoi and is undone in onDestroy.
        EventBus.getDefault().register(this);

        // The offline map cache directory is assigned before mapView.onCreate so the map starts
        // with it.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);

        mapView = (TextureMapView)mView.findViewById(R.id.mapView);
        // The map view must receive the saved state here, and its other lifecycle events are
        // forwarded in onResume, onPause, onDestroy and onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        img_map_orign_switcher = (ImageView)mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);

        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        // The marker and location switchers are not offered in hand-drawing mode.
        img_map_marker_switcher.setVisibility(View.GONE);

        img_map_location_switcher = (ImageView) mView.findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);

        img_fence_loaction_mine = (ImageView) mView.findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.VISIBLE);

        img_zoom_out = (ImageView)mView.findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);

        img_zoom_in = (ImageView)mView.findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        tv_fence_tips = (TextView)mView.findViewById(R.id.tv_fence_tips);

        ll_love = (LinearLayout) mView.findViewById(R.id.ll_love);
        ll_love.setOnClickListener(this);

        ll_scale = (LinearLayout)mView.findViewById(R.id.ll_scale);
        tv_scale = (TextView)mView.findViewById(R.id.tv_scale);

        mView.findViewById(R.id.ll_remove_fragment_mode_all).setOnClickListener(this);
        mView.findViewById(R.id.ll_remove_fragment_mode_polygon).setOnClickListener(this);

        ll_tips = (LinearLayout) mView.findViewById(R.id.ll_tips);
        img_close_tips = (ImageView) mView.findViewById(R.id.img_close_tips);
        img_close_tips.setOnClickListener(this);

        ll_select_menu = (LinearLayout)mView.findViewById(R.id.ll_select_menu);

        ll_begin_create = (LinearLayout)mView.findViewById(R.id.ll_begin_create);

        ll_fence_end_editor = (LinearLayout)mView.findViewById(R.id.ll_fence_end_editor);
        ll_fence_end_editor.setOnClickListener(this);
        ll_fence_add_point = (LinearLayout)mView.findViewById(R.id.ll_fence_add_point);
        ll_fence_add_point.setOnClickListener(this);

        ll_complete_create = (LinearLayout)mView.findViewById(R.id.ll_complete_create);
        ll_fence_complete_retry = (LinearLayout)mView.findViewById(R.id.ll_fence_complete_retry);
        ll_fence_complete_retry.setOnClickListener(this);

        ll_fence_complete_ok = (LinearLayout)mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);

        ll_menu_editor = (LinearLayout)mView.findViewById(R.id.ll_menu_editor);
        ll_fence_delete_point = (LinearLayout)mView.findViewById(R.id.ll_fence_delete_point);
        ll_fence_delete_point.setOnClickListener(this);
        ll_fence_editor_ok = (LinearLayout)mView.findViewById(R.id.ll_fence_editor_ok);
        ll_fence_editor_ok.setOnClickListener(this);

        return mView;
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
    protected void initData(boolean hasRestoreInstance) {
        // The order matters: initMap must run before addLocationMarker because aMap is null until
        // then, and setting ViewState 0 before isCompleteMenu triggers initCreate, which clears
        // any drawing and adds the centre marker.
        isEditorFence = getArguments().getBoolean(ARG);

        chooseModeStyleUI(false);

        initMap();

        addLocationMarker();

        chooseModeStyleUI(true);

        ViewState = 0;
        isCompleteMenu();

        getDeviceList();
    }

    /**
     * Shows or hides the map style, my-location and zoom buttons together; initData hides them
     * while the map is set up and shows them afterwards.
     */
    private void chooseModeStyleUI(boolean isShow) {
        int isShowType = View.GONE;
        if (isShow) {
            isShowType = View.VISIBLE;
        }

        img_map_orign_switcher.setVisibility(isShowType);

        img_fence_loaction_mine.setVisibility(isShowType);
        img_zoom_out.setVisibility(isShowType);
        img_zoom_in.setVisibility(isShowType);
    }

    /**
     * Switches the visible menu for ViewState: 0 shows the create menu and also wipes the drawing
     * through initCreate, 1 shows the retry/confirm menu, 2 hides the select menu and shows the
     * point editor menu.
     */
    private void isCompleteMenu() {
        if(ViewState == 0) {
            ll_select_menu.setVisibility(View.VISIBLE);
            ll_begin_create.setVisibility(View.VISIBLE);
            ll_complete_create.setVisibility(View.GONE);
            ll_menu_editor.setVisibility(View.GONE);

            // Because of this call, choosing retry in complete mode throws away every vertex and
            // starts a new drawing.
            initCreate();

            tv_fence_tips.setText("单击定位点可编辑定位点经纬度坐标");
        }

        if(ViewState == 1) {
            tv_fence_tips.setText("单击边界点可编辑牧场");
            ll_select_menu.setVisibility(View.VISIBLE);
            ll_begin_create.setVisibility(View.GONE);
            ll_complete_create.setVisibility(View.VISIBLE);
            ll_menu_editor.setVisibility(View.GONE);
        }

        if(ViewState == 2) {
            ll_select_menu.setVisibility(View.GONE);
            ll_menu_editor.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        boolean isNavi = false;
        Intent intent = null;

        switch (v.getId()) {
            // 退出绘制模式
            case R.id.ll_remove_fragment_mode_all:
                exitFragmentModle();
                break;

            case R.id.ll_remove_fragment_mode_polygon:
                exitFragmentPloygon();
                break;

            // 完成创建
            case R.id.ll_fence_complete_ok:
                finishActivity();
                break;

            //重新绘制
            case R.id.ll_fence_complete_retry:
                ViewState = 0;
                isCompleteMenu();
                break;

            // 添加点
            case R.id.ll_fence_add_point:
                addFenceCreatePoint();
                break;

            // 结束绘制
            case R.id.ll_fence_end_editor:
                completeCreateFence();
                break;

            // 删除点
            case R.id.ll_fence_delete_point:
                // Keeps the polygon at three or more vertices; removeCurrentPoint repeats the same
                // check.
                if(savePoints.size() == 3) {
                    T.centerErrorToast(activity, "多边形牧场，至少含有3个点");
                } else {
                    removeCurrentPoint();
                }
                break;

            // 确认修改
            case R.id.ll_fence_editor_ok:
                // Commits the editor marker's position in place of the selected vertex and returns
                // to complete mode.
                addCurrentPoint();
                break;

            // 关闭
            case R.id.img_close_tips:
                ll_tips.setVisibility(View.GONE);
                break;

            case R.id.ll_love:
                // The dialog gets ll_scale and this fragment as its callback; a chosen address
                // comes back through loveAddressItem.
                loveAddressDialog = LoveAddressDialog.createDialog(activity, ll_scale).setContent(FencePolygonHandFragment.this);
                loveAddressDialog.show();
                break;

            // 地图样式
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;

            //复位定位中心
            case R.id.img_fence_loaction_mine:
                retrueLocationCenter();
                break;

            //放大缩小
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;

            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
        }

        if (isNavi) {
            startActivity(intent);
        }
    }

    /**
     * Needs three or more vertices, otherwise it only shows a toast and stays. Each vertex becomes
     * a {latitude, longitude} array in savePoints order; for example three points give three
     * two-element arrays inside a "Polygon" bean with fenceDrawType 0.
     */
    private void finishActivity() {
        Intent intent = null;

        if (savePoints.size() > 2) {
            FenceCreateBean fence =  new FenceCreateBean();
            fence.fenceDrawType = 0;
            fence.type = "Polygon";

            ArrayList<double[]> gcj_points = new ArrayList<>();
            for(LatLng latLng : savePoints) {
                double[] latlngDouble = {latLng.latitude, latLng.longitude};
                gcj_points.add(latlngDouble);
            }
            fence.setGCJ_Points(gcj_points);


            // 编辑模式下通过 EventBus 发布，否则进入下一步
            if(isEditorFence) {
                EventFenceDraw event = new EventFenceDraw();
                event.fenceCreate = fence;
                EventBus.getDefault().post(event);
            }
            else {
                intent = new Intent(activity, FenceAddStep2Activity.class);
                intent.putExtra("[FenceAddStep2Activity.class]", fence);
            }
            activity.finish();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }

        if(intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Rebuilds savePoints without the entry that is == preEditorLatLng, then redraws everything.
     * For example vertices A, B, C, D with C selected become A, B, D, and reInitCreate draws the
     * triangle and returns to state 1. With no selection it does nothing.
     */
    private void removeCurrentPoint() {
        if(preEditorLatLng != null) {
            if(savePoints.size() == 3) {
                T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
            }else {
                ArrayList<double[]> gcj_points = new ArrayList<>();
                for(LatLng latLng : savePoints) {
                    double[] latLngDouble = {latLng.latitude, latLng.longitude};
                    if(latLng != preEditorLatLng) {
                        gcj_points.add(latLngDouble);
                    }
                }

                // 更新 gcj Points
                savePoints.clear();
                // New LatLng objects are created from the copied arrays, so after this loop
                // preEditorLatLng is no longer the same object as any entry.
                for (double[] latlng : gcj_points) {
                    LatLng myLatLng = new LatLng(latlng[0], latlng[1]);
                    savePoints.add(myLatLng);
                }
                reInitCreate();
            }
        }
    }

    /**
     * Copies savePoints in order, putting editorMarker's current position in place of the entry
     * that is == preEditorLatLng, then switches to state 1 and redraws all overlays from the new
     * list.
     */
    private void addCurrentPoint() {
        ArrayList<double[]> gcj_points = new ArrayList<>();
        for(LatLng latLng : savePoints) {
            double[] latLngDouble = {latLng.latitude, latLng.longitude};
            if(latLng == preEditorLatLng) {
                // editorMarker was created by showEditorMarker in the same edit, so it exists
                // whenever a vertex matches here.
                double[] curLatLng = {editorMarker.getPosition().latitude, editorMarker.getPosition().longitude};
                gcj_points.add(curLatLng);
            }
            else {
                gcj_points.add(latLngDouble);
            }
        }

        // 更新 gcj Points
        savePoints.clear();
        for (double[] latlng : gcj_points) {
            LatLng myLatLng = new LatLng(latlng[0], latlng[1]);
            savePoints.add(myLatLng);
        }
        ViewState = 1;
        isCompleteMenu();

        reInitCreate();
    }

    /**
     * 数据刷新
     */
    @Subscribe
    public void onEventAddressPoi(EventAddressPoi event) {
        if(loveAddressDialog != null && loveAddressDialog.isShowing()) {
            loveAddressDialog.getListAddress();
        }
    }

    @Override
    public void loveAddressItem(AddressLoveFenceBean address) {
        addAddressMarker(address);
    }

    @Override
    public void loveAddressUpdate() {

    }

    /**
     * Moves the camera to the chosen favourite and adds it as a vertex. Its latitude and longitude
     * pass through Latlng84_To_Gcj02 before use, the same conversion device markers get. In
     * complete mode the old polygon is removed and redrawn including the new vertex; for example
     * three vertices plus a favourite give a four-sided fence.
     */
    private void addAddressMarker(AddressLoveFenceBean address) {
        if(addressMarker != null) {
            addressMarker.remove();
        }


        double[] gcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(address.latitude, address.longitude);
        final LatLng origin = new LatLng(gcj02[0], gcj02[1]);
        final BitmapDescriptor descriptor  = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_love_selected);
        MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                .position(origin)
                .draggable(false);
        addressMarker = aMap.addMarker(markerOption);
        addressMarker.setClickable(false);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition(origin, aMap.getCameraPosition().zoom, 0, 0));
        changeCamera(cameraUpdate);

        curPoint = origin;
        addFenceCreatePoint();
        if(ViewState == 1) {
            fencePolygon.remove();
            completeCreateFence();
        }
    }

    /**
     * Runs its setup only while aMap is null, so listeners and the adapter are attached once per
     * fragment instance.
     */
    private void initMap() {
        if(aMap == null) {
            aMap = mapView.getMap();

            infoWinAdapter = new MakerWinHandAdapter(new MakerWinHandAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    // Device markers carry an ArrayList whose first element is their DeviceBean,
                    // set in addDeviceMarkers.
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList<Object>)marker.getObject()).get(0);

                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);

                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList<Object>)marker.getObject()).get(0);

                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);

                    startActivity(intent);
                    marker.hideInfoWindow();
                }
                @Override
                public void clickEditorMarker(Marker marker, TextView tv_lng, TextView tv_lat) {
                    // Keeps the info window's coordinate labels so onCameraChangeFinish can
                    // refresh them while the dialog is in use.
                    showHandEditorPointDialog(marker);

                    tv_win_lng = tv_lng;
                    tv_win_lat = tv_lat;
                }

                @Override
                public void editorSavePointMarker(Marker marker) {
                    // Picking a saved vertex starts editing only after the polygon has been
                    // completed.
                    if(isCompleteCreate) {
                        showEditorMarker(marker);
                    }
                }
            });

            aMap.setOnMapClickListener(new AMap.OnMapClickListener(){

                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map closes any open info windows.
                    clearSelected();
                }
            });

            aMap.setInfoWindowAdapter(infoWinAdapter);

            // With true the current isVector style is applied without flipping it.
            changeMapStyle(true);

            // Default scale bar, zoom buttons and rotation are turned off; the fragment shows its
            // own scale text and zoom buttons instead.
            mUiSettings = aMap.getUiSettings();
            // 是否显示默认的比例尺
            mUiSettings.setScaleControlsEnabled(false);
            // 不显示缩放按钮
            mUiSettings.setZoomControlsEnabled(false);
            // 禁止旋转手势
            aMap.getUiSettings().setRotateGesturesEnabled(false);

            // The drag callbacks below are empty; a dragged marker's position is read later, as in
            // addCurrentPoint through editorMarker.getPosition().
            aMap.setOnMarkerDragListener(this);		// 设置marker可拖拽事件监听
            aMap.setOnCameraChangeListener(this);

            // Shows the initial scale; onCameraChange and onCameraChangeFinish keep the text
            // current afterwards.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        }
    }

    //显示被修改位置图标
    private void showEditorMarker(Marker marker) {
        ViewState = 2;
        isCompleteMenu();

        LatLng clickLatLng = marker.getPosition();
        preEditorLatLng =  marker.getPosition();

        Marker selectedMarker = null;
        for (Marker saveMaker : saveMarkers) {
            LatLng latLng = saveMaker.getPosition();
            if(clickLatLng == latLng)  {
                selectedMarker = saveMaker;
            }
        }

        if(selectedMarker != null) {
            saveMarkers.remove(selectedMarker);
            selectedMarker.remove();
        }

        addEditerMarker(marker.getPosition());
    }

    //更新被选择中的位置
    private void addEditerMarker( LatLng latLng) {
        BitmapDescriptor descriptor  = BitmapDescriptorFactory.fromResource(R.drawable.icon_create_fence_hand_location);

        MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                .position(latLng)
                .draggable(true);
        if(editorMarker != null) {
            editorMarker.remove();
        }
        editorMarker = aMap.addMarker(markerOption);
        editorMarker.setClickable(false);
        editorMarker.setDraggable(true);	// 设置可拖拽

        isClickEditorPoint = true;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition(latLng, aMap.getCameraPosition().zoom + 1, 0, 0));
        changeCamera(cameraUpdate);
    }

    // 手动输入坐标
    private void showHandEditorPointDialog(Marker marker) {
        // The dialog reports back through editorHandPoint or cancleEditHandlerPoint with the same
        // marker.
        handEditorPointDialog = HandEditorPointDialog.createDialog(activity).setContent(this).setMarker(marker);

        handEditorPointDialog.show();
    }

    @Override
    public void editorHandPoint(Marker marker, LatLng latLng) {
        if(handEditorPointDialog != null) {
            handEditorPointDialog.stop();
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition(latLng, aMap.getCameraPosition().zoom, 0, 0));
        changeCamera(cameraUpdate);

        curPoint = latLng;
        addFenceCreatePoint();

        if(centerMarker != null && centerMarker.isInfoWindowShown()) {
            centerMarker.hideInfoWindow();
        }
    }

    @Override
    public void cancleEditHandlerPoint(Marker marker) {
        if(centerMarker != null && centerMarker.isInfoWindowShown()) {
            centerMarker.hideInfoWindow();
        }
    }

    /**
     * Hides the centre marker's info window if it is shown and the info window of every device
     * marker.
     */
    private void clearSelected() {
        if(centerMarker != null && centerMarker.isInfoWindowShown()) {
            centerMarker.hideInfoWindow();
        }

        for (Marker marker : deviceMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * With isDefault true it applies the style stored in isVector and returns; with false it flips
     * isVector and applies the other style, for example type 4 becomes type 2 and the icon changes
     * to icon_map_vector.
     */
    private void changeMapStyle(boolean isDefault) {
        if(isDefault) {
            if(isVector) {
                aMap.setMapType(4);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);

                return;
            }
            else {
                aMap.setMapType(2);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);

                return;
            }
        }

        if(isVector) {
            aMap.setMapType(2);
            isVector = false;
            img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
        }
        else {
            aMap.setMapType(4);
            isVector = true;
            img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
        }
    }

    /**
     * true raises the zoom level by 2 and false lowers it by 2, so from 14 the buttons animate to
     * 16 or 12.
     */
    private void zoomMapStyle(boolean isOut) {
        float zoom = aMap.getCameraPosition().zoom;

        if(isOut) {
            zoom = zoom + 2;
        }
        else {
            zoom = zoom - 2;
        }

        aMap.animateCamera( CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * All camera moves in this class animate through here.
     */
    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    @Override
    protected void addDeviceMarkers() {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        int size = deviceBeens.size();
        for(int i = 0; i < size; i++) {
            final DeviceBean bean = deviceBeens.get(i);
            int point_location = bean.point_location;
            if(point_location != -1) {
                LatLng latLng = null;

                if(point_location == 0 || point_location == 3) {
                    latLng = new LatLng(bean.latitude, bean.longitude);
                }
                else {
                    double[] l_g = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    latLng = new LatLng(l_g[0], l_g[1]);
                }

                builder.include(latLng);
                final LatLng myLatLng = latLng;

                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem) {
                        ArrayList<Object> beans = new ArrayList<>();
                        beans.add(bean);
                        beans.add(poiItem);

                        int resId = R.drawable.icon_camal_location;
                        // A device with an empty updated_at or a battery_voltage of -1.0 gets the
                        // default icon; otherwise StringUtils.getAnimalStateResource picks the
                        // icon from voltage and update time.
                        if(bean.updated_at.isEmpty() || bean.battery_voltage == -1.0) {
                            resId = R.drawable.icon_camal_location;
                        }
                        else {
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }

                        final  BitmapDescriptor descriptor  = BitmapDescriptorFactory.fromResource(resId);
                        MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                                .position(myLatLng)
                                .title("title")
                                .snippet("Snippet")
                                .draggable(false);
                        Marker marker = aMap.addMarker(markerOption);
                        startGrowAnimation(marker);

                        // On success the list holds the DeviceBean and the PoiItem; on failure
                        // only the DeviceBean, which is why the window callbacks read index 0.
                        marker.setObject(beans);

                        deviceMarkers.add(marker);
                    }

                    @Override
                    public void failedPOI() {
                        ArrayList<Object> beans = new ArrayList<>();
                        beans.add(bean);

                        int resId = R.drawable.icon_camal_location;
                        if(bean.updated_at.isEmpty() || bean.battery_voltage == -1.0) {
                            resId = R.drawable.icon_camal_location;
                        }
                        else {
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }

                        final  BitmapDescriptor descriptor  = BitmapDescriptorFactory.fromResource(resId);
                        MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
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
    }

    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstCreateFence) {
    }

    //-------------------------------Location--------------------------------//
    private void addCenterMarker() {
        LeaLocation lastLocation = LeaAnder.instance().leaLocation;
        if (lastLocation != null) {
            final LatLng origin = new LatLng(lastLocation.lat, lastLocation.lng);
            final  BitmapDescriptor descriptor  = BitmapDescriptorFactory.fromResource(R.drawable.icon_create_fence_hand_location);
            MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                    .position(origin)
                    .draggable(true);
            centerMarker = aMap.addMarker(markerOption);
            centerMarker.setDraggable(true);	// 设置可拖拽
            centerMarker.setObject(origin);
            centerMarker.setSnippet("Location");

            // Makes the next camera stop place this marker at the map centre pixel, where later
            // add-point taps land.
            isFirstLocation = true;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition(origin, 14, 0, 0));
            changeCamera(cameraUpdate);
        }
    }

    /**
     * Adds a fixed, non-clickable marker at the last known location; retrueLocationCenter flies
     * back to it, and without it that button shows an error toast.
     */
    private void addLocationMarker() {
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            final LatLng origin = new LatLng(location.lat, location.lng);
            final  BitmapDescriptor descriptor  = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                    .position(origin)
                    .draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setClickable(false);
            loactionMarker.setClickable(false);
        }
    }

    //-------------------------------创建点--------------------------------//
    private void initCreate() {
        isFirstCreateFence = true;
        isCompleteCreate = false;
        isClickEditorPoint = false;

        savePoints.clear();

        for(Marker marker : saveMarkers) {
            marker.remove();
        }
        saveMarkers.clear();

        for(Polyline polyline : saveLines) {
            polyline.remove();
        }
        saveLines.clear();

        if(fencePolygon != null) {
            fencePolygon.remove();
        }

        if(editorMarker != null) {
            editorMarker.remove();
        }

        addCenterMarker();
    }

    /**
     * Redraws after an edit from the current savePoints: every vertex marker is yellow because
     * isFirstCreateFence is cleared first, no segments are drawn, and completeCreateFence rebuilds
     * the polygon and sets state 1, or shows a toast if fewer than three vertices remain.
     */
    private void reInitCreate() {
        isFirstCreateFence = false;
        isCompleteCreate = true;
        isClickEditorPoint = false;

        for(Marker marker : saveMarkers) {
            marker.remove();
        }
        saveMarkers.clear();

        for(LatLng latLng :  savePoints) {
            addSaveMarker(latLng);
        }

        for(Polyline polyline : saveLines) {
            polyline.remove();
        }
        saveLines.clear();

        if(fencePolygon != null) {
            fencePolygon.remove();
        }

        if(editorMarker != null) {
            editorMarker.remove();
        }

        addCenterMarker();// 添加地图中心的Marker

        // 添加完成 进入完成模式
        completeCreateFence();
    }

    //-------------------------------MapListener--------------------------------//
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Keeps the scale label updated while the camera moves.
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        // The point under the screen centre when the camera stops becomes the next candidate
        // vertex for the add-point button.
        curPoint = cameraPosition.target;

        // Only the first stop after addCenterMarker moves the centre marker, using the pixel
        // position AmapUtils.getMapCenterPoint gives for the target.
        if(isFirstLocation) {
            if(centerMarker != null) {
                Point point = AmapUtils.getMapCenterPoint(aMap, cameraPosition.target);
                centerMarker.setPositionByPixels(point.x, point.y);
            }
        }
        isFirstLocation = false;

        // Likewise only the first stop after addEditerMarker moves the editor marker to the centre
        // pixel.
        if(isClickEditorPoint) {
            if(editorMarker != null) {
                Point point = AmapUtils.getMapCenterPoint(aMap, cameraPosition.target);
                editorMarker.setPositionByPixels(point.x, point.y);
            }
        }
        isClickEditorPoint = false;

        // Refreshes open info-window coordinate labels; any formatting exception is caught so a
        // camera stop cannot crash the screen.
        try {
            if(tv_win_lat != null && tv_win_lng != null) {
                String latStr = FormatStrUtils.formatDouble(cameraPosition.target.latitude, "#.00000000");
                String lngStr =  FormatStrUtils.formatDouble(cameraPosition.target.longitude, "#.00000000");
                tv_win_lat.setText(latStr);
                tv_win_lng.setText(lngStr);
            }
        }
        catch (Exception e) {
            e.getMessage();
        }
    }

    //-------------------------------创建点--------------------------------//

    void addFenceCreatePoint() {
        if(curPoint != null) {
            savePoints.add(curPoint);
            addSaveMarker(curPoint);
            addSaveLine();
        }
    }

    /**
     * The first vertex after initCreate gets the blue icon and later ones the yellow icon; markers
     * are clickable and carry the "Point" snippet.
     */
    private void addSaveMarker(LatLng latLng) {
        BitmapDescriptor descriptor = null;

        if(isFirstCreateFence) {
            descriptor  = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker);
        }
        else {
            descriptor  = BitmapDescriptorFactory.fromResource(R.drawable.icon_yellow_marker);
        }

        isFirstCreateFence = false;

        MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                .position(latLng)
                .draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setClickable(true);
        marker.setSnippet("Point");

        saveMarkers.add(marker);
    }

    /**
     * Draws only the segment between the last two vertices, so a third vertex adds a line from
     * index 1 to index 2. The closing edge back to the first vertex appears only with the polygon.
     */
    private void addSaveLine() {
        int count = savePoints.size();
        if(count > 1) {
            PolylineOptions polylineOptions = new PolylineOptions();
            // 设置折线的宽度
            polylineOptions.width(4);
            // 设置折线的颜色
            polylineOptions.color(getResources().getColor(R.color.fence_yellow));
            // 设置折线上两点经纬度
            polylineOptions.add(savePoints.get(count - 2), savePoints.get(count - 1));
            // 添加折线到地图上
            Polyline polyline = aMap.addPolyline(polylineOptions);

            saveLines.add(polyline);
        }
    }

    /**
     * With three or more vertices it enters state 1, removes the segments from the map and draws
     * the filled polygon; with fewer it only shows a toast and leaves the state unchanged.
     */
    void completeCreateFence() {
        if (savePoints.size() > 2) {
            // 切换模式
            ViewState = 1;
            isCompleteMenu();

            // 移除 polyline
            for (Polyline polyline : saveLines) {
                // The lines leave the map here, but the list is emptied only by initCreate or
                // reInitCreate.
                polyline.remove();
            }

            addFencePolygon();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
    }

    /**
     * Removing the centre marker hides the placement marker once the shape is closed; border and
     * fill colours come from the shared AmapFenceStyle instance.
     */
    private void addFencePolygon() {
        if(centerMarker != null) {
            centerMarker.remove();
        }

        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(savePoints);
        polygonOptions.strokeWidth(4).strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor());
        fencePolygon = aMap.addPolygon(polygonOptions);

        // Enables vertex selection through editorSavePointMarker.
        isCompleteCreate = true;
    }

    //-------------------------------MarkerListener--------------------------------//
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    /**
     * Flies back to the location marker at zoom 14, or shows a location-failure toast when no
     * location marker was added.
     */
    private void retrueLocationCenter() {
        if(loactionMarker != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition( new CameraPosition(loactionMarker.getPosition(), 14, 0, 0));
            changeCamera(cameraUpdate);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }

    /**
     * The map view needs these lifecycle calls forwarded to pause, resume and release its
     * rendering.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        // Paired with the registration in initView.
        EventBus.getDefault().unregister(this);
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


    // 退出自定义区域
    private void exitFragmentModle() {
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                mapView.onDestroy();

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

    /**
     * Any exception during lookup, removal or the host callback is swallowed, so a failure leaves
     * the fragment as it was.
     */
    private void removeFragment() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showMainModle();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same confirmation as exitFragmentModle, but removal runs at once and the host is told to
     * show the polygon mode.
     */
    private void exitFragmentPloygon() {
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

    /**
     * Destroys the map view before removing the fragment; as in removeFragment, exceptions are
     * swallowed.
     */
    private void removeFragmentPolygon() {
        try {
            mapView.onDestroy();

            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showPolygonModle();
            }
        } catch (Exception ignored) {

        }
    }
}
