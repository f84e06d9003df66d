/*
 * Redraws an existing polygon fence, passed in as a FenceCreateBean, on an AMap map and lets the
 * user move or delete its vertices. initData sets up the map and then calls isCompleteMenu(true).
 * That runs initCreate, which wipes all drawn vertices, lines and the polygon and rebuilds them
 * from the bean's gcj_points, so every edit is written into the bean first and the drawing is
 * regenerated from it. Editing a vertex through its info window records its original position in
 * preEditorLatLng, which the confirm and delete buttons use to rewrite the point list. Device
 * markers come from an HTTP device list filtered by the bean's device ids.
 */
package com.brivoro.cattle.ui.fragment.fence.editor;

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
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.MakerWinEditorAdapter;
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
import com.brivoro.cattle.utils.T;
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
 * 类描述 多边形牧场编辑 fragment。
 */

public class FencePolygonEditorFragment extends BaseBundleMapFragment
        implements View.OnClickListener,AMap.OnMarkerDragListener,AMap.OnCameraChangeListener{
    /**
     * Tag under which removeFragment and removeFragmentPolygon look this fragment up in the
     * FragmentManager, so the fragment has to be added with this same tag.
     */
    public static final String TAG = "[FencePolygonEditorFragment.class]";
    /**
     * Bundle key shared by newInstance, which writes the serialized FenceCreateBean, and initData,
     * which reads it back.
     */
    private static final String ARG = "arg";
    private View mView;
    //Model
    private FenceCreateBean fenceCreateBean = null;
    /**
     * Device markers created by the POI callbacks in addMarkersToMap; clearSelected walks this
     * list to hide their info windows.
     */
    private ArrayList<Marker> deviceMarkers=new ArrayList<>();
    //请求
    Request<String> request = null;
    //
    private TextureMapView mapView;
    /**
     * Null until initMap runs; initMap uses the null check so the map is set up once.
     */
    private AMap aMap;
    private UiSettings mUiSettings;
    private ImageView img_map_orign_switcher, img_map_marker_switcher, img_map_location_switcher,
            img_fence_loaction_mine, img_zoom_out, img_zoom_in,
            img_love_address;
    private TextView tv_scale;
    private LinearLayout ll_tips, ll_begin_create, ll_fence_create_new, ll_return,
            ll_complete_create, ll_fence_delete_point, ll_fence_complete_ok;
    //自定义InfoWindow
    private MakerWinEditorAdapter infoWinAdapter;
    /**
     * Current map type: true is the navigation (vector) type, false is satellite. changeMapStyle
     * flips it and sets the switcher icon to show the other type.
     */
    private boolean isVector = true;
    //地图定位相关
    private Marker centerMarker = null;
    /**
     * Non-draggable marker at the user's last known location. It stays null if no location was
     * available at setup, and then retrueLocationCenter shows an error toast.
     */
    private Marker loactionMarker = null;
    /**
     * Camera target after the last completed camera move.
     */
    private LatLng curPoint = null;
    /**
     * Fence vertices in the order of the bean's gcj_points. The polygon is built from this list,
     * and the confirm and delete steps rebuild the bean's points from it.
     */
    private ArrayList<LatLng> savePoints = new ArrayList<>();
    /**
     * Vertex markers, one added per point in savePoints and in the same order, though
     * showEditorMarker removes the one being edited.
     */
    private ArrayList<Marker> saveMarkers = new ArrayList<>();
    /**
     * Segment lines between consecutive vertices; they are removed from the map on rebuild and
     * when the polygon is drawn.
     */
    private ArrayList<Polyline> saveLines = new ArrayList<>();
    /**
     * The drawn fence; initCreate removes it from the map before a new one is added.
     */
    private Polygon fencePolygon = null;

    /**
     * Set when a vertex is opened for editing and cleared by initCreate.
     */
    private boolean isOpenEditor = false;
    /**
     * Position object of the vertex being edited. removeCurrentPoint and addCurrentPoint match
     * savePoints entries against it with ==, so a match needs the very same LatLng instance.
     */
    private LatLng preEditorLatLng = null;
    /**
     * Draggable marker shown while a vertex is edited; addCurrentPoint reads its position as the
     * vertex's new location.
     */
    private Marker editorMarker = null;
    /**
     * One-shot flag set by addEditerMarker so that the next onCameraChangeFinish pins the editor
     * marker to the screen once and then clears the flag.
     */
    private boolean isFirstLocation = false;

    /**
     * Factory that stores the bean in the arguments bundle under ARG; initData reads it back from
     * there.
     */
    public static FencePolygonEditorFragment newInstance(FenceCreateBean arg) {
        FencePolygonEditorFragment fragment = new FencePolygonEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates the layout and wires the click listeners. It hides the marker and location
     * switchers and the favourite-place row, which stay hidden in this editor.
     */
    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.view_fence_polygon_editor, container, false);
        //离线地图缓存目录
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (TextureMapView) mView.findViewById(R.id.mapView);
        // The TextureMapView receives onCreate with the saved state before initMap calls getMap.
        // The other lifecycle calls are forwarded in onPause, onResume, onDestroy and
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState);
        //切换地图类型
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
        //
        mView.findViewById(R.id.ll_love).setVisibility(View.GONE);
        img_love_address = (ImageView) mView.findViewById(R.id.img_love_address);

        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);
        //tips
        ll_tips = (LinearLayout) mView.findViewById(R.id.ll_tips);
        mView.findViewById(R.id.img_close_tips).setOnClickListener(this);
        //创建新的地理围栏
        ll_begin_create = (LinearLayout) mView.findViewById(R.id.ll_begin_create);
        ll_fence_create_new = (LinearLayout) mView.findViewById(R.id.ll_fence_create_new);
        ll_fence_create_new.setOnClickListener(this);
        ll_return = (LinearLayout) mView.findViewById(R.id.ll_return);
        ll_return.setOnClickListener(this);
        //完成围栏创建
        ll_complete_create = (LinearLayout) mView.findViewById(R.id.ll_complete_create);
        ll_fence_delete_point = (LinearLayout) mView.findViewById(R.id.ll_fence_delete_point);
        ll_fence_delete_point.setOnClickListener(this);
        ll_fence_complete_ok = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);
        return mView;
    }

    /**
     * Runs the whole setup only when the arguments hold a bean; without one, initMap is not called
     * here and aMap stays null.
     */
    @Override
    protected void initData(boolean hasRestoreInstance) {
        fenceCreateBean = (FenceCreateBean) getArguments().getSerializable(ARG);
        if (fenceCreateBean != null) {
            // The map controls are hidden while the map and markers are set up and shown again
            // right after.
            chooseModeStyleUI(false);
            initMap();
            addLocationMarker();
            // UI BEGIN
            chooseModeStyleUI(true);
            // Shows the completion panel and, through initCreate, draws the fence from the bean
            // before the device request starts.
            isCompleteMenu(true);
            //请求
            requestDeviceList();
        }
    }

    /**
     * UI 界面隐藏
     */
    private void chooseModeStyleUI(boolean isShow) {

        int type = isShow ? View.VISIBLE : View.GONE;
        img_map_orign_switcher.setVisibility(type);
        img_fence_loaction_mine.setVisibility(type);
        img_zoom_out.setVisibility(type);
        img_zoom_in.setVisibility(type);
    }

    /**
     * With true, shows the completion panel and rebuilds the whole drawing from the bean through
     * initCreate. With false, only swaps the panels and leaves the drawing as it is, which is what
     * showEditorMarker uses while a vertex is being moved.
     */
    private void isCompleteMenu(boolean isComplete) {
        if (isComplete) {
            ll_begin_create.setVisibility(View.GONE);
            ll_complete_create.setVisibility(View.VISIBLE);
            initCreate();
        } else {
            ll_begin_create.setVisibility(View.VISIBLE);
            ll_complete_create.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        //
        Intent intent_map = null;
        boolean isOpenActivity = false;
        //
        switch (v.getId()) {
            case R.id.ll_fence_create_new:
                //重新绘制围栏
                createNewFenceDraw();
                break;
            // Confirms the moved vertex: addCurrentPoint writes the editor marker's position into
            // the bean and redraws.
            case R.id.ll_fence_complete_ok:
                //完成围栏创建。
                addCurrentPoint();
                break;
            case R.id.img_close_tips:
                //关闭提示框
                ll_tips.setVisibility(View.GONE);
                break;
            // Deletion is refused at exactly 3 vertices so the polygon keeps at least three; for
            // example, with 4 vertices, deleting the edited one leaves 3. removeCurrentPoint
            // repeats the same check.
            case R.id.ll_fence_delete_point:
                //删除点
                if (savePoints.size() == 3) {
                    T.centerErrorToast(activity, "多边形牧场，至少含有3个点");
                } else {
                    removeCurrentPoint();
                }
                break;
            case R.id.ll_return:
                //退出编辑器模式
                EventFenceDraw fenceDraw = new EventFenceDraw();
                // The event carries the bean with all edits applied, because every confirm and
                // delete has already written its points back into it before this step.
                fenceDraw.fenceCreate = fenceCreateBean;
                EventBus.getDefault().post(fenceDraw);
                activity.finish();
                break;
            // Toggles between the navigation and satellite map types.
            case R.id.img_map_orign_switcher:
                //切换地图类型
                changeMapStyle(false);
                break;
            case R.id.img_fence_loaction_mine:
                //返回我的位置
                retrueLocationCenter();
                break;
            // The zoom-out button calls zoomMapStyle(true), which adds 2 to the zoom level, and
            // the zoom-in button subtracts 2.
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
            default:
                isOpenActivity = false;
                break;
        }
        if (isOpenActivity) {
            startActivity(intent_map);
        }
    }

    /**
     * 重新绘制
     */
    private void createNewFenceDraw() {
        // Asks for confirmation before dropping this fence and restarting creation from the first
        // step.
        final NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                // The activity switch runs 100 ms after the dialog's confirm callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FenceAddStep1Activity.class);
                        intent.putExtra("[FenceAddStep1Activity.class]", true);
                        startActivity(intent);
                        // Finishes the host activity so it leaves the back stack once the new
                        // creation flow starts.
                        activity.finish();
                    }
                }, 100);

            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("重新绘制");
        dialog.setContent("此操作将覆盖现在的牧场，且不可撤销");
        dialog.setButton("确定");
        dialog.show();
    }

    private void initMap() {
        // Prevents the listeners and the info window adapter from being set up twice.
        if (aMap == null) {
            aMap = mapView.getMap();
            // 设置infowindow
            infoWinAdapter = new MakerWinEditorAdapter(new MakerWinEditorAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    // Device markers store an ArrayList whose first element is the DeviceBean,
                    // followed by the POI item if the lookup succeeded. So get(0) yields the
                    // device that is passed to the navigation screen.
                    DeviceBean device = ((ArrayList<DeviceBean>) marker.getObject()).get(0);
                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", device);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    DeviceBean device = ((ArrayList<DeviceBean>) marker.getObject()).get(0);
                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", device);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                // The edit action in a vertex's info window starts editing that vertex.
                @Override
                public void editorPointMarker(Marker marker) {
                    showEditorMarker(marker);
                }
            });
            // Tapping empty map dismisses any open info window and resets the vertex markers via
            // clearSelected.
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    clearSelected();
                }
            });
            aMap.setInfoWindowAdapter(infoWinAdapter);
            // 绑定
            changeMapStyle(true);
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            // Rotation gestures are disabled, and every camera position built here uses bearing 0,
            // so the map keeps its default orientation.
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.setOnMarkerDragListener(this);
            // The camera listener keeps the scale label current and pins the editor marker after
            // it is placed.
            aMap.setOnCameraChangeListener(this);

            // 显示比例尺
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        }
    }

    /**
     * Hides every device and vertex info window, and resets each vertex marker to the yellow icon
     * and the "0" title that addSaveMarker gives it.
     */
    private void clearSelected(){
        //颜色转换
        BitmapDescriptor descriptor_yellow = BitmapDescriptorFactory.fromResource(R.drawable.icon_yellow_marker);
        //设备
        for (int i = 0; i < deviceMarkers.size(); i++) {
            Marker marker = deviceMarkers.get(i);
            marker.hideInfoWindow();
        }
        //锚点
        for (int i = 0; i < saveMarkers.size(); i++) {
            Marker marker = saveMarkers.get(i);
            marker.hideInfoWindow();
            marker.setIcon(descriptor_yellow);
            marker.setTitle("0");
        }
    }

    /**
     * 地图样式切换
     */
    private void changeMapStyle(boolean isDefault) {
        // With isDefault true, the current isVector is applied without flipping it, as initMap
        // does on start; otherwise the type is flipped and isVector is updated.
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
     * 缩放
     */
    private void zoomMapStyle(boolean isOut) {
        // Zoom moves in steps of 2. For example, from 14 the img_zoom_out button animates to 16
        // and img_zoom_in to 12.
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom += 2;
        } else {
            zoom -= 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    // ------------------------- 地图初始化模块-----------------------

    /**
     * 改变视觉焦点Camera
     */
    private void changeCamera(CameraUpdate update) {
        // Single place where camera moves are animated, used by the centring, vertex-edit and
        // fit-to-bounds paths.
        aMap.animateCamera(update);
    }

    // ------------------------- 设备定位模块 -----------------------

    @Override
    protected void addDeviceMarkers() {

    }

    // ------------------------- 我的定位监听 -----------------------
    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstCreateFence) {

    }

    /**
     * 添加添加图标
     */
    private void addCenterMarker() {
        // Reads the last location kept by LeaAnder; if there is none, no marker is added and the
        // camera is not moved.
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            LatLng curLatLng = new LatLng(location.lat, location.lng);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_create_fence_hand_location);
            MarkerOptions markerOption = new MarkerOptions()
                    .icon(descriptor)
                    .position(curLatLng)
                    .draggable(true);
            centerMarker = aMap.addMarker(markerOption);
            centerMarker.setClickable(false);
            centerMarker.setDraggable(true);
            // Centres the camera on the location at zoom 14 with no tilt or bearing.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(curLatLng, 14, 0, 0));
            changeCamera(cameraUpdate);
        }
    }

    /**
     * 添加添加图标
     */
    private void addLocationMarker() {
        // Places the user's location as a non-draggable marker at setup; retrueLocationCenter
        // later recentres on it.
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            LatLng curLatLng = new LatLng(location.lat, location.lng);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions()
                    .icon(descriptor)
                    .position(curLatLng)
                    .draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            // Made unclickable, unlike the vertex and device markers, which open info windows.
            loactionMarker.setClickable(false);
        }
    }

    // ------------------------- 地图状态监听 -----------------------

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        //缩放级别
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    /**
     * Updates the scale label and remembers the final camera target.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        //缩放级别
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        //
        curPoint = cameraPosition.target;

        //添加点和删除点修正点
        if (isFirstLocation && editorMarker != null) {
            // Converts the camera target into a screen point through AmapUtils.getMapCenterPoint.
            // This runs only after addEditerMarker set isFirstLocation and moved the camera onto
            // the edited vertex.
            Point point = AmapUtils.getMapCenterPoint(aMap, cameraPosition.target);
            // Pins the editor marker at that screen pixel.
            editorMarker.setPositionByPixels(point.x, point.y);
        }
        // Cleared after every finished move, so the pinning happens once per edit.
        isFirstLocation = false;
    }

    // ------------------------- 多边形围栏编辑模块 -----------------------

    private void initCreate() {
        //清理数据->多边形->锚点->连接线
        savePoints.clear();
        // Existing vertex markers and lines are removed from the map, not just from the lists,
        // before they are recreated.
        for (Marker marker : saveMarkers) {
            marker.remove();
        }
        saveMarkers.clear();
        for (Polyline polyline : saveLines) {
            polyline.remove();
        }
        saveLines.clear();

        //多边形
        if (fencePolygon != null) {
            fencePolygon.remove();
        }
        //编辑锚点
        isOpenEditor = false;
        // Resetting the edit state means a later delete without a chosen vertex does nothing, and
        // a confirm rewrites the points unchanged.
        preEditorLatLng = null;
        if (editorMarker != null) {
            editorMarker.remove();
            editorMarker = null;
        }
        isFirstLocation = false;
        //添加已经存在的锚点
        addFenceCreatePoint();
    }

    /**
     * 编辑锚点
     */
    private void showEditorMarker(Marker marker) {
        //添加编辑图标
        addEditerMarker(marker.getPosition());
        // The completion panel is swapped out without a rebuild, so the vertex stays in savePoints
        // and in the polygon while it is moved.
        isOpenEditor = true;
        isCompleteMenu(false);
        //删除隐藏图标
        LatLng curLatLng = marker.getPosition();
        // Keeps the clicked marker's position object for the later == matching against savePoints.
        preEditorLatLng = marker.getPosition();
        Marker targetMarker = null;
        // Looks for the vertex marker whose position is == the clicked one, then removes it from
        // the list and the map so only the editor marker shows at that spot.
        for (Marker saveMaker : saveMarkers) {
            LatLng saveLatLng = saveMaker.getPosition();
            if (curLatLng == saveLatLng) {
                targetMarker = saveMaker;
            }
        }
        if (targetMarker != null) {
            saveMarkers.remove(targetMarker);
            targetMarker.remove();
        }
    }

    /**
     * Adds the draggable hand marker at the vertex and moves the camera there one zoom level
     * closer; for example, from zoom 15 the camera goes to 16. It sets isFirstLocation before the
     * move so the resulting onCameraChangeFinish pins the marker.
     */
    private void addEditerMarker(LatLng latLng) {
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_create_fence_hand_location);
        MarkerOptions markerOption = new MarkerOptions()
                .icon(descriptor)
                .position(latLng)
                .draggable(true);
        editorMarker = aMap.addMarker(markerOption);
        editorMarker.setClickable(false);
        editorMarker.setDraggable(true);
        //
        isFirstLocation = true;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(latLng, aMap.getCameraPosition().zoom + 1,
                        0, 0));
        changeCamera(cameraUpdate);
    }

    private void removeCurrentPoint() {
        // Does nothing unless a vertex is being edited.
        if (preEditorLatLng != null) {
            // Same three-vertex floor as in onClick.
            if (savePoints.size() == 3) {
                T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
            } else {
                //多边形
                ArrayList<double[]> gcj_points = new ArrayList<>();
                for (LatLng latLng : savePoints) {
                    double[] latlngDouble = {latLng.latitude, latLng.longitude};
                    // Copies every vertex except the edited one; for example, 5 points with the
                    // third edited become 4 points in the bean.
                    if (!(latLng == preEditorLatLng)) {
                        gcj_points.add(latlngDouble);
                    }
                }
                // Writing the reduced list into the bean and then calling isCompleteMenu(true)
                // makes initCreate redraw the fence without that point.
                fenceCreateBean.setGCJ_Points(gcj_points);
                //完成操作
                isCompleteMenu(true);
            }
        }
    }

    /**
     * 确认编辑后的锚点位置
     */
    private void addCurrentPoint() {
        //修正点
        ArrayList<double[]> gcj_points = new ArrayList<>();
        // Rebuilds the bean's point list in vertex order. The vertex matching preEditorLatLng gets
        // the editor marker's current position; every other vertex is copied as it is.
        for (LatLng latLng : savePoints) {
            double[] latlngDouble = {latLng.latitude, latLng.longitude};
            if (latLng == preEditorLatLng) {
                // editorMarker is read only when a vertex matched, which requires showEditorMarker
                // to have set both preEditorLatLng and editorMarker.
                double[] curLatLng = {editorMarker.getPosition().latitude, editorMarker.getPosition().longitude};
                gcj_points.add(curLatLng);
            } else {
                gcj_points.add(latlngDouble);
            }
        }
        // Saving and then redrawing through isCompleteMenu(true) also removes the editor marker in
        // initCreate.
        fenceCreateBean.setGCJ_Points(gcj_points);
        //完成操作
        isCompleteMenu(true);
    }

    /**
     * 展示初始化之前的锚点和围栏
     */
    void addFenceCreatePoint() {
        // Rebuilds savePoints and one yellow marker per bean point, reading each array as latitude
        // then longitude, and then draws the polygon from them.
        if (fenceCreateBean != null) {
            for (double[] latlngDouble : fenceCreateBean.gcj_points) {
                LatLng latLng = new LatLng(latlngDouble[0], latlngDouble[1]);
                savePoints.add(latLng);
                addSaveMarker(latLng);
            }
            // With fewer than 3 points no polygon is drawn and an error toast is shown instead.
            completeCreateFence();
        }
    }

    private void addSaveMarker(LatLng latLng) {
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_yellow_marker);
        MarkerOptions markerOption = new MarkerOptions()
                .icon(descriptor)
                .position(latLng)
                .title("0")
                .draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        // Stores the vertex's LatLng as the marker object.
        marker.setObject(latLng);
        saveMarkers.add(marker);
    }

    /**
     * Draws a segment from the second-to-last to the last vertex when at least two exist; for
     * example, with 3 points it connects the 2nd and the 3rd.
     */
    private void addSaveLine() {
        int length = savePoints.size();
        if (length > 1) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(10);
            polylineOptions.color(getResources().getColor(R.color.fence_yellow));
            polylineOptions.add(savePoints.get(length - 2), savePoints.get(length - 1));
            Polyline polyline = aMap.addPolyline(polylineOptions);
            saveLines.add(polyline);
        }
    }

    /**
     * 完成多边形添加
     */
    void completeCreateFence() {
        // Needs more than two vertices. When that holds, the connecting lines are removed from the
        // map before the filled polygon replaces them.
        if (savePoints.size() > 2) {
            for (Polyline polyline : saveLines) {
                polyline.remove();
            }
            addFencePolygon();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
    }

    /**
     * Draws the filled polygon with the shared fence style, then fits the camera to the bounds of
     * all vertices.
     */
    private void addFencePolygon() {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(savePoints);
        polygonOptions.strokeWidth(4).
                strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor());
        fencePolygon = aMap.addPolygon(polygonOptions);
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng latLng : savePoints) {
            builder.include(latLng);
        }
        LatLngBounds latLngBounds = builder.build();
        zoomFirstCamera(latLngBounds);
    }

    /**
     * 处理首次定位
     */
    private void zoomFirstCamera(LatLngBounds latLngBounds) {
        if (latLngBounds != null) {
            // Fits the bounds with 200 pixels of padding.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
            changeCamera(cameraUpdate);
        }
    }

    // ------------------------- 自定义标记效果 -----------------------

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    // ------------------------- 定位设置 -----------------------

    private void retrueLocationCenter() {
        if (loactionMarker != null) {
            // Recentres at zoom 14 with no tilt or bearing, the same framing addCenterMarker uses.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(loactionMarker.getPosition(), 14, 0, 0));
            changeCamera(cameraUpdate);
        } else {
            // Shown when no location was available when the location marker was being added.
            T.centerErrorToast(activity, "定位失败");
        }
    }

    // ------------------------- 生命周期 -----------------------
    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the TextureMapView follows the fragment lifecycle.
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

    // ------------------------- 请求设备列表 -----------------------
    private void requestDeviceList() {
        // GET request for the device list, authenticated with the app token in the
        // X-Druid-Authentication header; the result arrives in getDeviceListener.
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, getDeviceListener, false, false);
    }

    HttpListener<String> getDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only HTTP 200 responses to non-HEAD requests are parsed; other codes and failures
            // add no device markers.
            if (response.getHeaders().getResponseCode() == 200) {
                // 判断接口是否是HEAD请求。
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {// 这里判断是否是HEAD请求。

                } else {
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

    /**
     * Filled by handleDeviceData and passed whole to addMarkersToMap.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();

    /**
     * Parses a JSON array of devices and keeps those whose id appears in the bean's devices_id; a
     * device whose id is listed twice there is added twice. An exception during parsing skips
     * addMarkersToMap and is swallowed.
     */
    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            DeviceBean deviceBean;
            for (int i = 0; i < jsonArray.length(); i++) {
                deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                if (deviceBean != null) {
                    ArrayList<String> ids = fenceCreateBean.devices_id;
                    String id_ = deviceBean.id;
                    for (int index = 0; index < ids.size(); index++) {
                        String id = ids.get(index);
                        if (id.equals(id_)) {
                            devices.add(deviceBean);
                        }
                    }
                }
            }
            //添加Marker
            addMarkersToMap(devices);
        } catch (Exception e) {

        }
    }

    /**
     * For each device with a position, converts the coordinates to the map's GCJ-02 datum where
     * needed and starts a POI lookup. The lookup's callback adds the marker, so markers appear
     * asynchronously in completion order.
     */
    private void addMarkersToMap(final ArrayList<DeviceBean> devices) {
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < devices.size(); i++) {
            final DeviceBean bean = devices.get(i);
            // Devices with point_location -1 are skipped.
            if (bean.point_location != -1) {
                //计算经纬度
                LatLng latLng = null;
                // Types 0 and 3 are used as they are. Every other value is treated as WGS-84 and
                // converted with Latlng84_To_Gcj02.
                if (bean.point_location == 0 || bean.point_location == 3) {
                    latLng = new LatLng(bean.latitude, bean.longitude);
                } else {
                    double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    latLng = new LatLng(ll[0], ll[1]);
                }
                //添加到地图使用域
                builder.include(latLng);
                // Final copy so the anonymous callbacks can use the position.
                final LatLng myLatLng = latLng;
                //获取POI
                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem) {
                        // On success the marker object is [device, POI item]; clickNavi and
                        // clickTracker take index 0.
                        ArrayList<Object> beans = new ArrayList<>();
                        beans.add(bean);
                        beans.add(poiItem);
                        //创建标记物并设置图标
                        int resId = R.drawable.icon_camal_location;
                        // Uses the default icon unless the device has a non-empty updated_at and a
                        // battery voltage other than -1. In that case StringUtils picks the icon
                        // from the voltage and the update time.
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                            //判断内外电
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
                        //设置对象
                        marker.setObject(beans);
                        deviceMarkers.add(marker);
                    }

                    @Override
                    public void failedPOI() {
                        // On failure the marker object is just [device], so index 0 still holds
                        // the device.
                        ArrayList<Object> beans = new ArrayList<>();
                        beans.add(bean);
                        //创建标记物并设置图标
                        int resId = R.drawable.icon_camal_location;
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                            //判断内外电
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

                        //设置对象
                        marker.setObject(beans);
                        deviceMarkers.add(marker);
                    }
                }, myLatLng, activity);
                // Runs on the shared thread pool, so lookups for several devices can proceed in
                // parallel.
                poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // ------------------------- 保存状态 -----------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Passes the map view's state into outState.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        //nothing
    }

    @Override
    protected void lazyLoad() {
        //nothing
    }

    @Override
    protected void unlazyLoad() {
        //nothing
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {
        //nothing
    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {
        //nothing
    }

    /**
     * 退出多边形自定义绘制模块
     */
    private void exitFragmentModle() {
        // Confirmation dialog for leaving polygon drawing. On confirm the map view is destroyed at
        // once and the fragment is removed 100 ms later.
        final NormalDialog dialog = NormalDialog.createDialog(activity);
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
     * Removes the fragment registered under TAG and, if the host activity implements
     * IDialogShowModle, asks it to show its main mode; any exception is swallowed.
     */
    private void removeFragment() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(FencePolygonEditorFragment.TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            if (activity instanceof IDialogShowModle) {
                IDialogShowModle iDialogShowModle = (IDialogShowModle) activity;
                iDialogShowModle.showMainModle();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same removal as removeFragment, but destroys the map view first and tells the host to show
     * its polygon mode instead.
     */
    private void removeFragmentPolygon() {
        try {
            mapView.onDestroy();
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(FencePolygonEditorFragment.TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            if (activity instanceof IDialogShowModle) {
                IDialogShowModle iDialogShowModle = (IDialogShowModle) activity;
                iDialogShowModle.showPolygonModle();
            }
        } catch (Exception e) {

        }
    }


}
