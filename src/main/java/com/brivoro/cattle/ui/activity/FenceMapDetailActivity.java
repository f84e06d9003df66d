/*
 * Shows one electronic fence on an AMap map, with the devices assigned to it and the user's saved
 * addresses. initData reads the FenceBean from the intent and calls initMap once. It then calls
 * mapMap, which wipes every overlay, bumps a generation counter and redraws the circle or polygon,
 * its name label, the user's position marker and the saved-address markers. Device data comes from
 * an HTTP list request, sometimes preceded by a fence-detail request. Devices matching
 * fence.devices_id are kept in the list that backs the RecyclerView, and each becomes a marker
 * only after an asynchronous POI lookup. EventBus events and dialog callbacks trigger fence or
 * saved-address refreshes, and a slide-up panel lets the user save or copy a tapped point.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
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
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.EventAddressPoi;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventUpdateDetails;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.MarkerAddressAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.LoveAddressTask;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.task.UserInfoTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.recycle.AdapterFenceDeviceList;
import com.brivoro.cattle.ui.adapter.recycle.OnItemClickListener;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.TextMapView;
import com.brivoro.cattle.ui.widgets.dialog.ConfirmAddressLoveDialog;
import com.brivoro.cattle.ui.widgets.dialog.LoveAddressDialog;
import com.brivoro.cattle.utils.AmapCenterUtils;
import com.brivoro.cattle.utils.AmapFenceStyle;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.FormatStrUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.ClipboardManagerUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the single listener for toolbar clicks, list clicks, camera changes, both
 * address dialogs and the two async tasks, so their callbacks all land on the methods below.
 */
public class FenceMapDetailActivity extends BaseActivity implements ToolBarClick, OnItemClickListener,
        AMap.OnCameraChangeListener, ConfirmAddressLoveDialog.IConfirmAddressLoveDialog,
        LoveAddressDialog.ILoveAddressDialog, LoveAddressTask.ILoveAddressTask, UserInfoTask.IUserInfoTask {
    /**
     * Intent extra key. When it is present, initData first fetches the fence from the server and
     * loads devices only if the fresh fence lists any. Without it, the device list is requested
     * directly using the intent's devices_id.
     */
    public static final String FormDeviceDetailsToFence = "FormDeviceDetailsToFence";
    /**
     * Besides tagging, this string is the intent extra key under which the FenceBean must be
     * passed in.
     */
    public static final String TAG = "[FenceMapDetailActivity.class]";

    /**
     * Only one of these two views is visible at a time, depending on the drawer state. Both open
     * FenceEditorMainActivity with the current fence.
     */
    private View view_editor_close, view_editor_open;

    private MapView mapView;
    private TextView tv_fence_name;
    private TextView tv_device_count;
    private TextView tv_fence_type;
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;
    private LinearLayout ll_love;
    private ImageView img_love_address;
    private LinearLayout ll_scale;
    private TextView tv_scale;
    private RecyclerView ll_content_recycle;
    private SlidingDrawer sliding_drawer;
    private LinearLayout ll_point_love_wrapper;
    private TextView tv_point_lng;
    private TextView tv_point_lat;
    private LinearLayout ll_love_address_unsave;
    private LinearLayout ll_love_address_saved;
    private ProgressBar progressBar;
    private TextView tv_love_address_saved;

    /**
     * Set in initData and replaced by the server copy after detail refreshes. Nearly every drawing
     * and request method dereferences it, so none of them may run before initData.
     */
    private FenceBean fence = null;
    /**
     * Camera-fit bounds for zoomFirstCamera, written by the circle or polygon drawer. A polygon
     * with no points leaves the previous value, or null on first draw.
     */
    private LatLngBounds latLngBounds = null;
    /**
     * The adapter holds this same list instance. It is therefore filled and cleared in place and
     * followed by notifyDataSetChanged, never reassigned.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();
    private AdapterFenceDeviceList adapter;
    private AMap aMap;


    private int fence_border;
    private int fence_fill;
    private MarkerAddressAdapter infoWinAdapter;


    @Override
    protected void initView(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_fence_map_details);

        // Registers the @Subscribe methods (EventUpdateDetails, EventAddressPoi and
        // lovingAddressTask). The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        setToolBar();

        // 设置sdcard的存储路径
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);

        /* 注册Map界面 */
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView receives every lifecycle call this activity gets (onResume, onPause,
        // onSaveInstanceState, onDestroy below). Passing savedInstanceState restores what
        // onSaveInstanceState stored.
        mapView.onCreate(savedInstanceState); // 此方法必须调用
        view_editor_close = findViewById(R.id.view_editor_close);
        view_editor_close.setOnClickListener(this);
        view_editor_open = findViewById(R.id.view_editor_open);
        view_editor_open.setOnClickListener(this);
        /**
         * 注册监听
         */
        tv_fence_name = (TextView) findViewById(R.id.tv_fence_name);
        tv_device_count = (TextView) findViewById(R.id.tv_device_count);
        tv_fence_type = (TextView) findViewById(R.id.tv_fence_type);

        img_map_orign_switcher = (ImageView) findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) findViewById(R.id.img_map_marker_switcher);
        // The marker switcher is hidden here and gets no click listener, so it never reaches
        // clickListener.
        img_map_marker_switcher.setVisibility(View.GONE);
        img_map_location_switcher = (ImageView) findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setOnClickListener(this);

        img_fence_loaction_mine = (ImageView) findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.VISIBLE);

        img_zoom_out = (ImageView) findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        ll_love = (LinearLayout) findViewById(R.id.ll_love);
        ll_love.setOnClickListener(this);
        img_love_address = (ImageView) findViewById(R.id.img_love_address);

        ll_scale = (LinearLayout) findViewById(R.id.ll_scale);
        tv_scale = (TextView) findViewById(R.id.tv_scale);
        ll_content_recycle = (RecyclerView) findViewById(R.id.ll_content_recycle);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        ll_content_recycle.setLayoutManager(mLayoutManager);
        // Turning nested scrolling off keeps the list from joining its parents' nested-scroll
        // handling inside the sliding drawer.
        ll_content_recycle.setNestedScrollingEnabled(false);

        sliding_drawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
        // The drawer listeners only swap which editor entry view is shown. Both views route to the
        // same editor intent in clickListener.
        sliding_drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                view_editor_open.setVisibility(View.VISIBLE);
                view_editor_close.setVisibility(View.GONE);
            }
        });
        sliding_drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                view_editor_open.setVisibility(View.GONE);
                view_editor_close.setVisibility(View.VISIBLE);
            }
        });

        ll_point_love_wrapper = (LinearLayout) findViewById(R.id.ll_point_love_wrapper);
        // Stays hidden until showFencePointLoveView. clearSelected checks this visibility to
        // decide whether to run the close animation.
        ll_point_love_wrapper.setVisibility(View.GONE);
        tv_point_lng = (TextView) findViewById(R.id.tv_point_lng);
        tv_point_lat = (TextView) findViewById(R.id.tv_point_lat);
        ll_love_address_unsave = (LinearLayout) findViewById(R.id.ll_love_address_unsave);
        ll_love_address_unsave.setOnClickListener(this);
        ll_love_address_saved = (LinearLayout) findViewById(R.id.ll_love_address_saved);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tv_love_address_saved = (TextView) findViewById(R.id.tv_love_address_saved);
        findViewById(R.id.ll_love_address_copy).setOnClickListener(this);
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // The null check makes initMap run its setup once; later calls leave the listeners and
        // adapter untouched.
        if (aMap == null) {
            aMap = mapView.getMap();

            infoWinAdapter = new MarkerAddressAdapter(new MarkerAddressAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {

                    // Device markers store the list built in addMarkersToMap, which has the
                    // DeviceBean at index 0 (followed by a PoiItem only when the lookup
                    // succeeded).
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList<Object>) marker.getObject()).get(0);

                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);

                    // Closes the info window so it is not still open when the user comes back from
                    // the started screen.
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

                @Override
                public void loveAddress(LatLng point, String address, Marker marker) {
                    // Only the point is used; it opens the bottom panel that shows coordinates and
                    // the saved state.
                    showFencePointLoveView(point);
                }


            });
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map resets selection: info windows close, vertex markers
                    // return to yellow, and the point panel slides away if it is showing.
                    clearSelected();
                }
            });
            aMap.setInfoWindowAdapter(infoWinAdapter);

            /** 卫星/vector 地图 */
            changeMapStyle(true);

            // Kept in a field; scale and zoom buttons are turned off because the layout provides
            // its own scale label and zoom buttons.
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(false); // 放弃比例尺的使用
            mUiSettings.setZoomControlsEnabled(false); // 隐藏缩放按钮
            aMap.getUiSettings().setRotateGesturesEnabled(false);

            // Starts at zoom 3 on the current target with no tilt or bearing. The mapMap call that
            // follows in initData then fits the fence bounds through zoomFirstCamera.
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(aMap.getCameraPosition().target, 3, 0, 0)
            );
            changeCamera(mCameraUpdate);
            // From here on every camera movement refreshes the scale label.
            aMap.setOnCameraChangeListener(this);
            aMap.setMapType(4);

            // Sets the scale text once now, because the camera listener only fires on a change.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
            // Loads saved-address markers in the background; onUserInfoSuccess replaces whatever
            // love markers exist when it returns.
            updateLoveData();
        }
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Reads the zoom from aMap rather than the parameter. The label follows gestures while
        // they happen, and onCameraChangeFinish sets it once more at rest.
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    protected void initToolBar() {
        // The title starts as "--"; initData calls setBarStyle again with the fence name once the
        // FenceBean is read.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "--",
                "", null,
                visible,
                visible,
                invisible,
                gone
        );
        /** 绑定事件 给当前view */
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        fence_border = getResources().getColor(R.color.fence_border_line);
        fence_fill = getResources().getColor(R.color.fence_fill_line);

        // Callers must pass the FenceBean under the TAG key; the next statement reads
        // fence.area_name straight away.
        fence = (FenceBean) getIntent().getSerializableExtra(TAG);
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                fence.area_name,
                "", null,
                visible,
                visible,
                invisible,
                gone
        );

        // The adapter shares the devices list, so handleDeviceData only needs notifyDataSetChanged
        // after appending.
        adapter = new AdapterFenceDeviceList(activity, devices);
        adapter.setOnItemClickListener(this);
        ll_content_recycle.setAdapter(adapter);
        // initMap must come before mapMap, because mapMap calls aMap.clear and draws on aMap.
        initMap();
        mapMap(fence);

        // Chooses how devices_id is sourced: from a fresh server fence (requestDeviceFence) or
        // from the fence passed in the intent (requestDeviceList).
        if (getIntent().hasExtra(FormDeviceDetailsToFence)) {
            requestDeviceFence();
        } else {
            requestDeviceList();
        }
    }

    /**
     * 刷新地图的缓存数据
     */
    private void freshMapCache() {
        // Resetting isFirstMark makes the redraw refit the camera to the possibly changed shape.
        // Clearing devices stops the next list response from appending duplicates to the previous
        // entries.
        isFirstMark = true;
        devices.clear();
        mapMap(fence);
        requestDeviceList();
    }

    /**
     * 更新电子围栏的详情
     */
    private void requestFenceDetails() {
        // Reuses the shared request field; each request method overwrites it before queueing.
        request = NoHttp.createStringRequest(HttpServer.GetFenceFromId(fence.id), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, getFenceListener, false, true, "更新中...");
    }

    HttpListener<String> getFenceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 answer to a non-HEAD request is parsed. Any other response and onFailed
            // leave the screen unchanged.
            if (response.getHeaders().getResponseCode() == 200
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonSTr = response.get();
                L.i(jsonSTr);
                fenceHandleDtata(jsonSTr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Only a non-null parsed fence replaces the current one and triggers freshMapCache. Parse
     * errors are swallowed, leaving the old fence drawn.
     */
    private void fenceHandleDtata(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
            if (fenceBean != null) {
                fence = fenceBean;//更新详情
                freshMapCache();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 地图初始化、清除、重新加载
     *
     * @param fence
     */
    private void mapMap(FenceBean fence) {
        // The order matters. The marker lists are emptied, then the map is cleared, then the
        // generation is bumped, and only after that is everything redrawn.
        pointMarkers.clear();
        textMarkers.clear();
        deviceMarkers.clear();
        loveMarkers.clear();
        // aMap.clear removes every overlay on the map. The marker lists are emptied first so
        // clearSelected never touches markers that were already removed.
        aMap.clear();
        // Any POI lookup started earlier holds the old number and drops its result. Example:
        // addMarkersToMap captures 0, mapMap makes it 1, and a late successPOI sees 0 != 1 and
        // returns without adding a marker.
        mapGeneration++;

        // Draws synchronously, then reloads saved addresses asynchronously. loactionMarker is not
        // in any list; aMap.clear removed it and addDrawMap adds a new one.
        addDrawMap(fence);
        updateLoveData();
    }


    /**
     * 绘制电子围栏
     *
     * @param fence
     */
    private void addDrawMap(FenceBean fence) {
        // Type "Round" draws a circle from a center and radius in meters. Every other type value
        // is drawn as a polygon from fence.points.
        if (fence.type.equals("Round")) {//圆形 中心有半径 单位米
            addDrawCircle(fence);
        } else {//多边形 nodes
            addDrawPolygon(fence);
        }
        setTips(fence);
        addLocationMarker();
    }


    /**
     * Fills the summary bar. The device count prefers the size of devices_id: ids [a, b] show "2",
     * while an empty list with total_device 5 shows "5". A msg_type of 2 picks the leave-alert
     * label; any other value picks the enter-alert label.
     */
    private void setTips(FenceBean fence) {
        tv_fence_name.setText(fence.area_name + "");

        String count;
        if (fence.devices_id.size() != 0) {
            count = "" + fence.devices_id.size();
        } else {
            count = fence.total_device + "";
        }
        tv_device_count.setText(count);
        String tips = "进入警示";
        if (fence.msg_type == 2) {
            tips = "离开警示";
        }
        tv_fence_type.setText(tips);
    }

    /**
     * 绘制圆形围栏
     *
     * @param fence
     */
    private void addDrawCircle(FenceBean fence) {
        // Circle centers are converted from WGS-84 to GCJ-02 before drawing. Polygon vertices in
        // addDrawPolygon are used as they are; index 0 is latitude in both cases.
        double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(fence.lat, fence.lng);
        int radius = fence.distance;
        LatLng center = new LatLng(doubles[0], doubles[1]);
        aMap.addCircle(new CircleOptions()
                .center(center)
                .radius(radius).strokeWidth(4f)
                .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor()));
        addTextMarker(center, fence.area_name, fence.msg_type);
        // Bounds come from the radius around the converted center, so the camera fit covers the
        // whole circle rather than just its center.
        latLngBounds = AmapUtils.getCircleBounds(radius, center);
        zoomFirstCamera();//缩放相机
    }

    /**
     * 添加文本中心点
     *
     * @param center 中心点
     * @param name   电子围栏名字
     * @param type   电子围栏警示类型
     */
    private void addTextMarker(LatLng center, String name, int type) {
        // The label bitmap is rendered from the fence name and alert type, so its look follows
        // msg_type.
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(TextMapView.TextMapView(activity, name, type));

        markerOption = new MarkerOptions()
                .icon(descriptor)
                .position(center).title("0").snippet("Snippet")
                .draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setAlpha(0.8f);
        marker.setClickable(false);
        textMarkers.add(marker);
    }

    /**
     * 绘制多边形电子围栏
     *
     * @param fence
     */
    private void addDrawPolygon(FenceBean fence) {
        ArrayList<double[]> points = fence.points;
        ArrayList<LatLng> latLngs = new ArrayList<>();
        // With no points nothing is drawn here: no polygon, no label and no bounds update.
        // addDrawMap still sets the tips and the location marker.
        if (points.size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            PolygonOptions polygonOptions = new PolygonOptions();
            for (int i = 0; i < points.size(); i++) {
                double[] doubles = points.get(i);
                LatLng latLng = new LatLng(doubles[0], doubles[1]);
                // Each vertex gets a yellow marker whose object is its LatLng. These markers are
                // the ones clearSelected resets.
                addPointMarker(latLng);
                latLngs.add(latLng);
                builder.include(latLng);
            }
            polygonOptions.addAll(latLngs)
                    .strokeWidth(4f)
                    .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                    .fillColor(AmapFenceStyle.getInstance().getFillColor());
            aMap.addPolygon(polygonOptions);

            //重心获取 设置电子围栏名称
            LatLng center = AmapCenterUtils.getCenterOfGravityPoint(latLngs);
            addTextMarker(center, fence.area_name, fence.msg_type);

            latLngBounds = builder.build();
            zoomFirstCamera();//缩放相机

        }

    }


    /**
     * 缩放相机视野
     *
     * @param mCameraUpdate
     */
    private void changeCamera(CameraUpdate mCameraUpdate) {
        // Every camera move on this screen goes through here, so all of them animate.
        aMap.animateCamera(mCameraUpdate);
    }

    /**
     * Resets selection state. Device markers only lose their info window, vertex markers get their
     * original yellow icon and title back, and the point panel closes if it is visible.
     */
    private void clearSelected() {
        /**
         * 周边点
         */
        BitmapDescriptor descriptor_yellow = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_yellow_marker);

        for (Marker marker : deviceMarkers) {
            marker.hideInfoWindow();
        }

        for (Marker marker : pointMarkers) {
            marker.hideInfoWindow();
            marker.setIcon(descriptor_yellow);
            // Restores the title "0" each vertex marker was created with.
            marker.setTitle("0");
        }

        // Only runs the close animation when the panel is showing, so a tap on the map with the
        // panel hidden does not animate it.
        if (ll_point_love_wrapper.getVisibility() == View.VISIBLE) {
            closeFencePointLoveView();
        }

    }

    /**
     * 绘制图上点
     */
    private void addPointMarker(LatLng latLng) {
        BitmapDescriptor descriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_yellow_marker);

        markerOption = new MarkerOptions()
                .icon(descriptor)
                .position(latLng).title("0").snippet("Snippet")
                .draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setObject(latLng);
        pointMarkers.add(marker);
    }


    /**
     * Markers drawn for the fence name; emptied by mapMap before aMap.clear.
     */
    private ArrayList<Marker> textMarkers = new ArrayList<>();
    private ArrayList<Marker> pointMarkers = new ArrayList<>();
    /**
     * Scratch builder shared by the marker-adding methods. Each overwrites it right before use, so
     * nothing depends on its earlier value.
     */
    private MarkerOptions markerOption;
    /**
     * Reassigned in each POI callback so that every device marker gets its own list; the field
     * itself only holds the most recent one.
     */
    private ArrayList<Object> beans = null;
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();
    private UiSettings mUiSettings;
    private Marker loactionMarker = null;
    /**
     * True while map type 4 is shown and false while satellite is shown. Only
     * changeMapStyle(false) flips it.
     */
    private boolean isVector = true;
    /**
     * Location-switcher mode: true means the next tap goes to the user's position, false means it
     * refits to the fence.
     */
    private boolean isDevice = true;
    /**
     * zoomFirstCamera fits the bounds only while this is true, then clears it. freshMapCache and
     * setPositionStyle set it again to force a new fit.
     */
    private boolean isFirstMark = true;

    /**
     * 在地图上添加marker
     */
    /**
     * Counts map clears, so a lookup started before the latest clear adds no marker.
     */
    private int mapGeneration = 0;

    private void addMarkersToMap(ArrayList<DeviceBean> deviceBeens) {
        // Captured once for the whole batch. Every callback compares it with mapGeneration to
        // discard results that arrive after a redraw.
        final int generation = mapGeneration;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < deviceBeens.size(); i++) {
            final DeviceBean bean = deviceBeens.get(i);
            final int point_location = bean.point_location;
            // Devices with point_location -1 get no marker but stay in the list. Values 0 and 3
            // use the stored coordinates directly; every other value is converted from WGS-84 to
            // GCJ-02.
            if (point_location == -1) continue;
            final LatLng latLng;//涉及坐标系的问题
            if (point_location == 0 || point_location == 3) {//原始检测
                latLng = new LatLng(bean.latitude, bean.longitude);
            } else {//其余是离线
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }

            builder.include(latLng);
            final LatLng myLatLng = latLng;
            // Each device starts its own POI lookup, so markers appear in completion order rather
            // than list order. A device whose lookup has not finished has no marker yet.
            POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                @Override
                public void successPOI(PoiItem poiItem) {
                    if (generation != mapGeneration) {
                        return;
                    }
                    beans = new ArrayList<>();
                    beans.add(bean);
                    beans.add(poiItem);

                    int resId = R.drawable.icon_camal_location;
                    // The generic icon is used unless the device has a non-empty updated_at and a
                    // battery_voltage other than -1; then StringUtils picks a state icon from
                    // both.
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                        resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }
                    BitmapDescriptor descriptor = BitmapDescriptorFactory
                            .fromResource(resId);

                    markerOption = new MarkerOptions()
                            .icon(descriptor)
                            .position(myLatLng)
                            .title("title")
                            .snippet("Snippet")
                            .draggable(false);
                    Marker marker = aMap.addMarker(markerOption);

                    startGrowAnimation(marker);

                    // The marker object is [bean, poiItem] here and [bean] in failedPOI.
                    // onItemClick and the info-window callbacks read only index 0.
                    marker.setObject(beans);
                    deviceMarkers.add(marker);
                }

                @Override
                public void failedPOI() {
                    if (generation != mapGeneration) {
                        return;
                    }
                    // A failed lookup still shows the device; its marker simply carries no
                    // PoiItem.
                    beans = new ArrayList<>();
                    beans.add(bean);

                    int resId = R.drawable.icon_camal_location;
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                        resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }
                    BitmapDescriptor descriptor = BitmapDescriptorFactory
                            .fromResource(resId);

                    markerOption = new MarkerOptions()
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
            // THREAD_POOL_EXECUTOR lets the lookups run in parallel instead of one after another
            // on AsyncTask's default serial executor.
            poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * marker从小到大的动画
     *
     * @param marker
     */
    private void startGrowAnimation(final Marker marker) {
        if (marker != null) {
            // Scales from 0 to 1 on both axes, linearly, over the 1000 ms set below.
            Animation animation = new ScaleAnimation(0, 1, 0, 1);
            animation.setInterpolator(new LinearInterpolator());

            //整个动画所需要的时间
            animation.setDuration(1000);
            //设置动画
            marker.setAnimation(animation);
            //开始动画
            marker.startAnimation();
        }
    }

    /**
     * 获取地图定位
     * 添加地图marker
     */
    private void addLocationMarker() {
        // Uses LeaAnder's last known location. If there is none, no marker is added and
        // loactionMarker keeps its previous reference.
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            LatLng origin = new LatLng(location.lat, location.lng);
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_navi_location);

            markerOption = new MarkerOptions()
                    .icon(descriptor)
                    .position(origin)
                    .draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setClickable(false);
        }

    }


    /**
     * Centers on the user at zoom 14 with no tilt or bearing. Nothing happens while no location is
     * known.
     */
    private void showMineLocation() {
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            LatLng origin = new LatLng(location.lat, location.lng);
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(origin, 14, 0, 0)
            );
            changeCamera(mCameraUpdate);
        }
    }

    /**
     * 放大或者缩小地图
     *
     * @param isOut
     */
    private void zoomMapStyle(boolean isOut) {
        // Steps two zoom levels per tap. isOut adds (zoom 10 becomes 12, closer in) and the other
        // button subtracts (10 becomes 8).
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom += 2;
        } else {
            zoom -= 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * 切换地图样式
     *
     * @param isDefault
     */
    private void changeMapStyle(boolean isDefault) {
        // With isDefault true the current type and its icon are applied again; with false the type
        // toggles. The icon always shows the type the next tap switches to.
        if (isDefault) {
            if (isVector) {
                aMap.setMapType(4);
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
                aMap.setMapType(4);
                isVector = true;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            }
        }
    }

    /**
     * 改变定位图样样式
     */
    private void setPositionStyle() {
        // Alternates on each tap. The first tap moves to the user at zoom 14 when a location
        // exists; the next sets isFirstMark again and refits the fence bounds.
        if (isDevice) {
            isDevice = false;
            img_map_location_switcher.setImageResource(R.drawable.icon_loaction_map_person);

            LeaLocation location = LeaAnder.instance().leaLocation;
            if (location != null) {
                LatLng origin = new LatLng(location.lat, location.lng);
                CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(origin, 14, 0, 0)
                );
                changeCamera(mCameraUpdate);
            }
        } else {
            isDevice = true;
            img_map_location_switcher.setImageResource(R.drawable.icon_loaction_map_device);
            isFirstMark = true;
            zoomFirstCamera();//缩放
        }
    }

    /**
     * 首次定位相机缩放，最佳视野
     */
    private void zoomFirstCamera() {
        // Fits the bounds with 200 px padding, at most once per isFirstMark reset, and never while
        // bounds are null.
        if (isFirstMark && latLngBounds != null) {
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
            changeCamera(mCameraUpdate);
            isFirstMark = false;
        }

    }

    private void requestDeviceFence() {
        // Same endpoint as requestFenceDetails, but the answer goes to fenceDevicesDtata, which
        // updates the fence without redrawing the map.
        request = NoHttp.createStringRequest(HttpServer.GetFenceFromId(fence.id), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, getDeviceFenceListener, false, false);
    }

    HttpListener<String> getDeviceFenceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonSTr = response.get();
                L.i(jsonSTr);
                fenceDevicesDtata(jsonSTr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }

    };

    Request<String> request = null;

    /**
     * Keeps the intent fence when parsing yields null. The device list is requested only if the
     * resulting fence has ids, so a fence with none shows an empty list. Parse errors are
     * swallowed.
     */
    private void fenceDevicesDtata(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
            if (fenceBean != null) {
                fence = fenceBean;
            }
            if (fence.devices_id.size() > 0) {
                requestDeviceList();
            }
        } catch (Exception e) {

        }

    }


    private void requestDeviceList() {
        // Fetches every device; handleDeviceData keeps only those whose id appears in
        // fence.devices_id.
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, getDeviceListener, false, false);
    }

    HttpListener<String> getDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // A non-200 reply and a transport failure both show the same error toast.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleDeviceData(jsonSTr);
                }
            } else {
                toastError("信息获取失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("信息获取失败");
        }
    };

    /**
     * Appends a device once for each equal id in devices_id. Example: ids [A, B] with a response
     * of A and C leaves devices [A]. Markers are then built for the whole list. On an exception
     * the message is toasted, and any devices already appended stay without an adapter refresh.
     */
    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null) {
                    ArrayList<String> ids = fence.devices_id;
                    String id = deviceBean.id;
                    for (int i1 = 0; i1 < ids.size(); i1++) {
                        String re_id = ids.get(i1);
                        if (re_id.equals(id)) {
                            devices.add(deviceBean);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            addMarkersToMap(devices);
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        // Only the two editor views set an intent; every other case acts in place and leaves
        // intent null.
        switch (v.getId()) {
            case R.id.view_editor_close:
                intent = new Intent(activity, FenceEditorMainActivity.class);
                intent.putExtra("[FenceUpdateActivity.calss]", fence);
                break;
            case R.id.view_editor_open:
                intent = new Intent(activity, FenceEditorMainActivity.class);
                intent.putExtra("[FenceUpdateActivity.calss]", fence);
                break;
            case R.id.ll_love_address_unsave:
                // Opens the confirm dialog for the point currently in the panel, with an empty
                // address and no marker.
                ConfirmAddressLoveDialog.createDialog(activity)
                        .setContent(this, pointLoveLatLng, "")
                        .setMarker(null)
                        .show();
                break;
            case R.id.ll_love_address_copy:
                try {
                    if (pointLoveLatLng != null) {
                        // Converts the shown GCJ-02 point back to WGS-84 and copies it longitude
                        // first. Example: gpsLatLng [30.1, 120.2] copies "120.2,30.1". Nothing is
                        // copied when no point has been selected, and exceptions are swallowed.
                        double[] gpsLatLng = LatLngTransformUtils.gcj_To_84(pointLoveLatLng.latitude, pointLoveLatLng.longitude);
                        String text = gpsLatLng[1] + "," + gpsLatLng[0];
                        ClipboardManagerUtils.copy(text, activity);
                        toastSusses("已复制经纬度");
                    }
                } catch (Exception e) {

                }
                break;
            case R.id.ll_love:
                // The dialog is kept in a field so onEventAddressPoi can refresh it while it is
                // open.
                loveAddressDialog = LoveAddressDialog.createDialog(activity, ll_scale)
                        .setContent(this);
                loveAddressDialog.show();
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_map_location_switcher:
                setPositionStyle();
                break;
            case R.id.img_fence_loaction_mine:
                showMineLocation();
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
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Natural panel height, measured in showFencePointLoveView. The close animation slides by this
     * amount, which is 0 before the first show.
     */
    int view_height = 0;
    LatLng pointLoveLatLng = null;

    /**
     * The point is stored first because the copy and save actions read pointLoveLatLng. An async
     * saved-state check then toggles the saved and unsaved rows. The panel is measured with
     * UNSPECIFIED specs to get its height before layout, and it slides up from that offset over
     * 300 ms.
     */
    private void showFencePointLoveView(LatLng point) {
        pointLoveLatLng = point;
        getLoveAddressSate(point);
        tv_love_address_saved.setText("");
        ll_point_love_wrapper.setVisibility(View.VISIBLE);
        //测量面板高度
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ll_point_love_wrapper.measure(w, h);
        view_height = ll_point_love_wrapper.getMeasuredHeight(); //获取高度
        // Coordinates are shown with up to eight decimals as formatted by FormatStrUtils.
        tv_point_lat.setText(FormatStrUtils.formatDouble(point.latitude, "#.00000000"));
        tv_point_lng.setText(FormatStrUtils.formatDouble(point.longitude, "#.00000000"));

        //相对于自身高度，开始Y,结束Y ：从底部向上伸出
        android.view.animation.Animation translateAnimation = new TranslateAnimation(0, 0, view_height, 0);
        translateAnimation.setDuration(300);//设置动画持续时间
        ll_point_love_wrapper.startAnimation(translateAnimation);
    }

    /**
     * Slides down by view_height over 500 ms. The panel becomes GONE only when the animation ends,
     * so it stays visible while moving.
     */
    private void closeFencePointLoveView() {
        //相对于自身高度，开始Y,结束Y ：向底部收回
        android.view.animation.Animation translateAnimation = new TranslateAnimation(0, 0, 0, view_height);
        translateAnimation.setDuration(500);//设置动画持续时间
        //动画的监听
        translateAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override
            public void onAnimationStart(android.view.animation.Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation arg0) {

            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation arg0) {
                ll_point_love_wrapper.setVisibility(View.GONE);
            }
        });
        ll_point_love_wrapper.startAnimation(translateAnimation); //开始动画

    }

    /**
     * 获取地址收藏信息
     *
     * @param point
     */
    private void getLoveAddressSate(LatLng point) {
        // The result arrives later through lovedAddressTask or unloveAddessTask, which swap the
        // panel's rows.
        LoveAddressTask loveAddressTask = new LoveAddressTask(activity, point, this);
        loveAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saved state: the saved row shows the address and the spinner from lovingAddressTask is
     * hidden.
     */
    @Override
    public void lovedAddressTask(String address) {
        ll_love_address_unsave.setVisibility(View.GONE);
        ll_love_address_saved.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        tv_love_address_saved.setText(address);
    }

    /**
     * Not saved: only the save row is shown.
     */
    @Override
    public void unloveAddessTask() {
        ll_love_address_unsave.setVisibility(View.VISIBLE);
        ll_love_address_saved.setVisibility(View.GONE);
    }

    /**
     * In-progress state: the saved row appears with a spinner until lovedAddressTask fills in the
     * address.
     */
    @Override
    @Subscribe
    public void lovingAddressTask() {
        ll_love_address_unsave.setVisibility(View.GONE);
        ll_love_address_saved.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Any update event refetches the fence. fenceHandleDtata then redraws the map and reloads
     * devices.
     */
    @Subscribe
    public void onEventUpdateDetails(EventUpdateDetails event) {
        requestFenceDetails();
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

    /**
     * Unregistering stops EventBus from calling into this activity after it is destroyed; the
     * MapView is released last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mapView.onDestroy();
    }

    /**
     * Finds the marker by reference identity (==). This works because addMarkersToMap stores the
     * same DeviceBean instances that sit in devices. It shows the info window, centers on the
     * marker at the current zoom and closes the drawer. A device whose lookup has not finished has
     * no marker, so the click does nothing.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            DeviceBean deviceBean = devices.get(position);
            for (Marker marker : deviceMarkers) {
                Object object = marker.getObject();
                if (object instanceof ArrayList) {
                    ArrayList objects = (ArrayList) object;
                    Object o = objects.get(0);
                    if (o instanceof DeviceBean) {
                        DeviceBean deviceBean1 = (DeviceBean) o;
                        if (deviceBean == deviceBean1) {
                            marker.showInfoWindow();
                            CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition(marker.getPosition(), aMap.getCameraPosition().zoom, 0, 0)
                            );
                            changeCamera(mCameraUpdate);
                            sliding_drawer.animateClose();
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }


    /**
     * Re-checks the saved state so the panel switches to the saved row with the stored address.
     */
    @Override
    public void createSuccessAddress(Marker marker) {
        toast("成功收藏点");
        getLoveAddressSate(pointLoveLatLng);
    }

    @Override
    public void createFialedAddress(Marker marker) {

    }

    /**
     * Opens the confirm dialog for an arbitrary point, address and marker; createSuccessAddress
     * and createFialedAddress receive the outcome.
     */
    public void loveAddressSave(LatLng point, String address, Marker marker) {
        ConfirmAddressLoveDialog.createDialog(activity)
                .setContent(this, point, address)
                .setMarker(marker)
                .show();
    }

    /**
     * Uses a local request, so the shared request field is untouched. The response fills
     * listAddress through handleAddressData, and the map is redrawn either way.
     */
    public void getListLoveAddress() {
        String url = HttpServer.UserInfo();
        Request<String> request1 = NoHttp.createStringRequest(url, RequestMethod.GET);
        request1.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request1, addressListener, false, false);
    }

    private LoveAddressDialog loveAddressDialog = null;

    private HttpListener<String> addressListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    final String jsonStr = response.get();
                    handleAddressData(jsonStr);
                }
            } else {
                // Even when the request fails, the map is redrawn with the current fence.
                mapMap(fence);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            mapMap(fence);
        }
    };


    private ArrayList<AddressLoveFenceBean> listAddress = new ArrayList<>();

    /**
     * Rebuilds listAddress from the "location" array, skipping entries the parser returns as null.
     * Errors are swallowed and keep whatever was parsed so far. Every path ends with mapMap.
     */
    private void handleAddressData(String content) {
        try {
            listAddress.clear();
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("location")) {
                JSONArray jsonArray = jsonObject.optJSONArray("location");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.optJSONObject(i);

                    AddressLoveFenceBean addressLoveFenceBean = JSONUtils.getAddressPoiBean(jsonObject1);
                    if (addressLoveFenceBean != null) {
                        listAddress.add(addressLoveFenceBean);
                    }
                }
            }

        } catch (Exception e) {

        }
        mapMap(fence);
    }

    /**
     * Does nothing until the saved-address dialog has been created once. After that it refreshes
     * the dialog's list when it is showing and always reloads the love markers.
     */
    @Subscribe
    public void onEventAddressPoi(EventAddressPoi event) {
        if (loveAddressDialog != null) {
            if (loveAddressDialog.isShowing()) {
                loveAddressDialog.getListAddress();
            }
            updateLoveData();
        }
    }

    @Override
    public void loveAddressItem(AddressLoveFenceBean bean) {
        // Saved addresses are stored in WGS-84 and converted to GCJ-02; the camera recenters on
        // the address and keeps the current zoom.
        double[] latlngs = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
        LatLng latLng = new LatLng(latlngs[0], latlngs[1]);
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(latLng, aMap.getCameraPosition().zoom, 0, 0)
        );
        changeCamera(mCameraUpdate);
    }

    @Override
    public void loveAddressUpdate() {
        updateLoveData();
    }

    /**
     * Runs on the thread pool; results come back through onUserInfoSuccess or onUserInfoFailed.
     */
    private void updateLoveData() {
        UserInfoTask userInfoTask = new UserInfoTask(this);
        userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces every love marker with the fresh set. A failed load leaves the current ones in
     * place.
     */
    @Override
    public void onUserInfoSuccess(ArrayList<AddressLoveFenceBean> beans) {
        clearLoveMarkers();
        for (AddressLoveFenceBean item : beans) {
            addLoveMarker(item);
        }

    }

    @Override
    public void onUserInfoFailed() {

    }

    private ArrayList<Marker> loveMarkers = new ArrayList<>();

    /**
     * Each marker is removed from the map before the list is emptied, so no stale reference stays
     * behind.
     */
    private void clearLoveMarkers() {
        for (Marker marker : loveMarkers) {
            marker.remove();
        }
        loveMarkers.clear();
    }

    /**
     * The local markerOption shadows the shared field. Love markers are non-clickable, so taps
     * pass through to the map.
     */
    private void addLoveMarker(AddressLoveFenceBean bean) {
        double[] gcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
        LatLng origin = new LatLng(gcj02[0], gcj02[1]);
        BitmapDescriptor descriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_map_love_selected);

        MarkerOptions markerOption = new MarkerOptions()
                .icon(descriptor)
                .position(origin)
                .draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setClickable(false);
        loveMarkers.add(marker);
    }


}
