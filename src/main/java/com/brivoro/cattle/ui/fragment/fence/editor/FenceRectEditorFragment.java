/*
 * Edits a fence on an AMap map: the fence's stored points are drawn as a polygon, and an edit mode
 * lets the user frame a rectangle on screen instead. initData fills fenceCreateBean from the
 * arguments, sets up the map, and calls isCompleteMenu, which switches the UI between the create
 * menu (state 0) and the edit menu (state 1). The crop view reports its rectangle through
 * locationRect into the five screen Point fields. On completion, completeCreateRect turns those
 * points into map coordinates, writes them into the bean, posts the bean on EventBus and finishes
 * the activity. Separately, the device list is fetched over HTTP and devices listed in the bean
 * get markers after a POI lookup.
 */
package com.brivoro.cattle.ui.fragment.fence.editor;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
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
import com.brivoro.cattle.ui.view.MapCropMaskView;
import com.brivoro.cattle.ui.view.MapCropView;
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
import org.json.JSONObject;

/**
 * Acts as its own click listener, crop-view rectangle listener and camera listener, so all UI,
 * rectangle and camera events arrive in this one object.
 */
public class FenceRectEditorFragment extends BaseBundleMapFragment implements View.OnClickListener, MapCropView.onLocationListener, AMap.OnCameraChangeListener {

    /**
     * Bundle key under which newInstance stores the fence bean and initData reads it back.
     */
    private static final String ARG = "arg";
    public static final String TAG = "[FenceRectEditorFragment.class]";
    private View mView;
    private MapView mapView;
    private AMap aMap;
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out;//缩放
    private ImageView img_zoom_in;
    private TextView tv_scale;
    private TextView tv_fence_area;//面积

    //创建canvas
    private LinearLayout ll_begin_create;
    //菜单
    private LinearLayout ll_fence_create_new;
    private LinearLayout ll_fence_create_editor;
    private LinearLayout ll_fence_complete_ok;
    //编辑
    private LinearLayout ll_editor_shape;
    private LinearLayout ll_reture_shape;
    private LinearLayout ll_editor_shape_confirm;
    private MapCropView view_map_crop;
    private MapCropMaskView view_map_crop_mask;
    private MakerWinAdapter infoWinAdapter;
    private UiSettings mUiSettings;

    /**
     * The fence being edited. Its gcj_points are read on entry and replaced by completeCreateRect,
     * and its devices_id filters the device list. If it is null, initData does nothing.
     */
    private FenceCreateBean fenceCreateBean = null;

    /**
     * The bean travels as a Serializable argument, so the fragment gets it back through
     * getArguments rather than through a constructor.
     */
    public static FenceRectEditorFragment newInstance(FenceCreateBean arg) {
        FenceRectEditorFragment fragment = new FenceRectEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG, arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.view_fence_rect_editor, container, false);
        // The offline cache directory is assigned before mapView.onCreate runs, so it is already
        // set when the map view is created.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) mView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        // The marker switcher and the stock location switcher are hidden; img_fence_loaction_mine
        // takes the place of the location switcher.
        img_map_marker_switcher.setVisibility(View.GONE);


        img_map_location_switcher = (ImageView) mView.findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);//定位
        img_fence_loaction_mine = (ImageView) mView.findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.VISIBLE);

        img_zoom_out = (ImageView) mView.findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) mView.findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        mView.findViewById(R.id.ll_love).setVisibility(View.GONE);
        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);
        tv_fence_area = (TextView) mView.findViewById(R.id.tv_fence_area);
        //创建菜单
        ll_begin_create = (LinearLayout) mView.findViewById(R.id.ll_begin_create);
        ll_fence_create_new = (LinearLayout) mView.findViewById(R.id.ll_fence_create_new);
        ll_fence_create_new.setOnClickListener(this);
        ll_fence_create_editor = (LinearLayout) mView.findViewById(R.id.ll_fence_create_editor);
        ll_fence_create_editor.setOnClickListener(this);
        ll_fence_complete_ok = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);
        //编辑绘图菜单
        ll_editor_shape = (LinearLayout) mView.findViewById(R.id.ll_editor_shape);
        ll_editor_shape.setOnClickListener(this);
        ll_reture_shape = (LinearLayout) mView.findViewById(R.id.ll_reture_shape);
        ll_reture_shape.setOnClickListener(this);
        ll_editor_shape_confirm = (LinearLayout) mView.findViewById(R.id.ll_editor_shape_confirm);
        ll_editor_shape_confirm.setOnClickListener(this);
        view_map_crop = (MapCropView) mView.findViewById(R.id.view_map_crop);
        // Registering this fragment makes every rectangle the crop view reports arrive in
        // locationRect.
        view_map_crop.setLocationListener(this);
        view_map_crop_mask = (MapCropMaskView) mView.findViewById(R.id.view_map_crop_mask);
        return mView;
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // Call order matters: controls are hidden, then initMap creates aMap, then the location
        // marker is added and the controls are shown. Only after that does isCompleteMenu draw the
        // polygon, because addFencePolygon needs aMap.
        fenceCreateBean = (FenceCreateBean) getArguments().getSerializable(ARG);
        if (fenceCreateBean != null) {
//        编辑模式
            chooseModeStyleUI(false);
            initMap();
            addLocationMarker();
            chooseModeStyleUI(true);
            isCompleteMenu();
            requestDeviceList();
        }
    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }

    /**
     * Nothing is written to outState, and restoreInstance is empty, so no editor state survives
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * UI mode. 0 shows the create menu with the stored polygon; 1 shows the edit menu with only
     * the crop view. onClick is the only place that changes it.
     */
    private int EditorState = 0;

    /**
     * Only the first state-0 pass zooms the camera to fit the polygon. Later returns from editing
     * keep whatever camera the user left.
     */
    private boolean isFirstEnter = true;

    /**
     * The two ifs are exclusive in practice because EditorState is only ever set to 0 or 1.
     */
    private void isCompleteMenu() {
        if (EditorState == 0) {
            //创建菜单
            ll_begin_create.setVisibility(View.VISIBLE);
            ll_editor_shape.setVisibility(View.GONE);
            initCreate(isFirstEnter);
            isFirstEnter = false;
            //crop 创建的地方
            view_map_crop.setVisibility(View.VISIBLE);
            view_map_crop_mask.setVisibility(View.INVISIBLE);
            // The crop view stays visible for 100 ms before the mask replaces it. Any locationRect
            // the crop view reports in that window updates the corner fields before setRecMask
            // reads them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view_map_crop.setVisibility(View.INVISIBLE);
                    view_map_crop_mask.setVisibility(View.VISIBLE);
                    view_map_crop_mask.setRecMask(center, up_left, up_right, bottom_left, bottom_right);
                }
            }, 100);
        }
        // Edit mode removes the polygon and clears the points, leaving only the crop view for the
        // user to frame a new rectangle. Nothing is saved to the bean here.
        if (EditorState == 1) {
            //编辑菜单
            ll_begin_create.setVisibility(View.GONE);
            ll_editor_shape.setVisibility(View.VISIBLE);
            //清空编辑
            savePoints.clear();
            for (Marker marker : saveMarkers) {
                marker.remove();
            }
            if (fencePolygon != null) {
                fencePolygon.remove();
            }
            saveMarkers.clear();
            view_map_crop.setVisibility(View.VISIBLE);
            view_map_crop_mask.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Clearing first means each return to state 0 redraws exactly one polygon. Without it,
     * addFenceCreatePoint would append the stored points again and a second polygon would stack on
     * the first.
     */
    private void initCreate(boolean isZoom) {
//        清空编辑
        savePoints.clear();
        for (Marker marker : saveMarkers) {
            marker.remove();
        }
        if (fencePolygon != null) {
            fencePolygon.remove();
        }
        saveMarkers.clear();
//        从fence 中读取
        addFenceCreatePoint(isZoom);
    }

    private void addFenceCreatePoint(boolean isZoom) {
        if (fenceCreateBean != null) {
            // Each entry is read as [latitude, longitude], the same order completeCreateRect
            // writes.
            ArrayList<double[]> gcj_points = fenceCreateBean.gcj_points;
            for (double[] latlngDouble : gcj_points) {
                LatLng latLng = new LatLng(latlngDouble[0], latlngDouble[1]);
                savePoints.add(latLng);
            }
            completeCreateFence(isZoom);
        }
    }

    void completeCreateFence(boolean isZoom) {
        // At least three vertices are needed for a polygon. Two stored points show the error toast
        // and draw nothing, while a rectangle saved by this editor gives four.
        if (savePoints.size() > 2) {
            //polygon
            addFencePolygon(isZoom);
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
    }

    private Polygon fencePolygon = null;

    /**
     * Stroke width is 4 and the colours come from the shared fence style. The bounds of every
     * vertex are always built, but the camera moves only when isZoom is true.
     */
    private void addFencePolygon(boolean isZoom) {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(savePoints);
        polygonOptions.strokeWidth(4).strokeColor(AmapFenceStyle.getInstance().getBorderColor()).fillColor(AmapFenceStyle.getInstance().getFillColor());
        fencePolygon = aMap.addPolygon(polygonOptions);
        //计算所有点的包围点   自适应放大 缩小  属性
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng latLng : savePoints) {
            builder.include(latLng);
        }
        LatLngBounds latLngBounds = builder.build();
        if (isZoom) {
            zoomFirstCamera(latLngBounds);
        }

    }

    private void zoomFirstCamera(LatLngBounds latLngBounds) {
        if (latLngBounds != null) {
            // The 200 px padding keeps the fitted polygon clear of the screen edges and overlaid
            // controls.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
            changeCamera(cameraUpdate);
        }

    }

    /**
     * Shows or hides the map-type, my-location and two zoom buttons together.
     */
    private void chooseModeStyleUI(boolean isShow) {
        int type = isShow ? View.VISIBLE : View.GONE;
        img_map_orign_switcher.setVisibility(type);
        img_fence_loaction_mine.setVisibility(type);
        img_zoom_out.setVisibility(type);
        img_zoom_in.setVisibility(type);
    }


    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        boolean isIntentStart = false;
        switch (v.getId()) {
            //初始化界面
            case R.id.ll_fence_create_new://重新绘制
                createNewFenceDraw();
                break;
            // completeCreateRect runs first so the posted bean carries the rectangle. If no
            // rectangle was ever reported, the bean keeps its loaded points and is still posted
            // before the activity finishes.
            case R.id.ll_fence_complete_ok:
//                完成编辑
                completeCreateRect();
                EventFenceDraw eventFenceDraw = new EventFenceDraw();
                eventFenceDraw.fenceCreate = fenceCreateBean;
                EventBus.getDefault().post(eventFenceDraw);
                activity.finish();
                break;
            case R.id.ll_fence_create_editor://编辑
//                进入编辑界面
                EditorState = 1;
                isCompleteMenu();
                break;
            //编辑界面
            case R.id.ll_editor_shape_confirm:
                EditorState = 0;
                isCompleteMenu();
                break;
            case R.id.ll_reture_shape:
                EditorState = 0;
                isCompleteMenu();
                break;
            case R.id.img_map_orign_switcher://地图
                // false toggles between navigation and satellite map types; initMap passes true to
                // apply the current type without toggling.
                changeMapStyle(false);
                break;
            case R.id.img_fence_loaction_mine://定位
                retrueLocationCenter();
                break;
            case R.id.img_zoom_out:
                // img_zoom_out passes true, which raises the zoom level by 2.
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
        }
        if (isIntentStart) {
            startActivity(intent);
        }

    }

    /**
     * Converts each screen corner through the map projection at the current camera, so the stored
     * fence matches the ground the rectangle covers at that moment. The order is up-left,
     * up-right, bottom-right, bottom-left, which walks the ring without crossing. For a rectangle
     * from (100,200) to (600,900), that is (100,200), (600,200), (600,900), (100,900).
     */
    private void completeCreateRect() {
        if (center != null) {
            ArrayList<double[]> gcj_points = new ArrayList<>();
            LatLng up_left_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, up_left);
            gcj_points.add(new double[]{up_left_latlng.latitude, up_left_latlng.longitude});

            LatLng up_right_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, up_right);
            gcj_points.add(new double[]{up_right_latlng.latitude, up_right_latlng.longitude});

            LatLng bottom_right_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, bottom_right);
            gcj_points.add(new double[]{bottom_right_latlng.latitude, bottom_right_latlng.longitude});

            LatLng bottom_left_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, bottom_left);
            gcj_points.add(new double[]{bottom_left_latlng.latitude, bottom_left_latlng.longitude});

            fenceCreateBean.setGCJ_Points(gcj_points);
        } else {
            T.centerErrorToast(activity, "请先绘制矩形牧场区域");
        }
    }

    /**
     * Asks for confirmation before starting over. On confirm, after 100 ms it opens
     * FenceAddStep1Activity with a true flag under that activity's tag key, then finishes this
     * activity.
     */
    private void createNewFenceDraw() {

        final NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FenceAddStep1Activity.class);
                        intent.putExtra("[FenceAddStep1Activity.class]", true);
                        startActivity(intent);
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
        // The null check makes setup run once even if initMap is called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    // Markers built in addMarkersToMap carry a list whose element 0 is the
                    // DeviceBean; that is the element read here.
                    ArrayList<DeviceBean> attributeInfos = (ArrayList<DeviceBean>) marker.getObject();
                    DeviceBean deviceBean = attributeInfos.get(0);
                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    ArrayList<DeviceBean> attributeInfos = (ArrayList<DeviceBean>) marker.getObject();
                    DeviceBean deviceBean = attributeInfos.get(0);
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
                    FenceRectEditorFragment.this.clearSelected();
                }
            });
            aMap.setInfoWindowAdapter(infoWinAdapter);
            // true applies the current isVector type without flipping it.
            changeMapStyle(true);
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.setOnCameraChangeListener(this);
            // Shows the initial scale text; onCameraChange keeps it updated afterwards.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));


        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    /**
     * The same screen rectangle covers different ground after each pan or zoom, so the area is
     * recomputed here. One zoom step halves ground distance per side, so after the +2 zoom button
     * the area shown is about one sixteenth of before. Any exception is swallowed, leaving the
     * previous area text.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        try {
            //        计算面积
            if (center != null) {
                ArrayList<LatLng> points = new ArrayList<>();
                LatLng up_left_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, up_left);
                points.add(up_left_latlng);

                LatLng up_right_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, up_right);
                points.add(up_right_latlng);

                LatLng bottom_right_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, bottom_right);
                points.add(bottom_right_latlng);

                LatLng bottom_left_latlng = AmapUtils.getLatLngFromScreenPoint(aMap, bottom_left);
                points.add(bottom_left_latlng);
                String area = AmapUtils.getArea(points);
                tv_fence_area.setText(area);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only device markers are closed; the location marker is not in this list.
     */
    private void clearSelected() {
        for (Marker marker : deviceMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * isDefault true applies the type selected by isVector; false flips isVector and applies the
     * new type. The button gets the drawable of the style it will switch to.
     */
    private void changeMapStyle(boolean isDefault) {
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
     * Steps two zoom levels per tap; from 12, true gives 14 and false gives 10. No range check
     * happens here.
     */
    private void zoomMapStyle(boolean isOut) {
        float mCurZoomFloat = aMap.getCameraPosition().zoom;
        if (isOut) {
            mCurZoomFloat = mCurZoomFloat + 2f;
        } else {
            mCurZoomFloat = mCurZoomFloat - 2f;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(mCurZoomFloat));
    }

    private ArrayList<Marker> saveMarkers = new ArrayList<>();
    /**
     * Fence vertices as LatLng, loaded from the bean and fed to the polygon.
     */
    private ArrayList<LatLng> savePoints = new ArrayList<>();

    @Override
    protected void addDeviceMarkers() {

    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    private Marker loactionMarker = null;

    private void addLocationMarker() {
        // Uses the last location held by the LeaAnder singleton, with no coordinate conversion. If
        // it is null, no marker is added and retrueLocationCenter later shows the failure toast.
        LeaLocation leaLocation = LeaAnder.instance().leaLocation;
        if (leaLocation != null) {
            LatLng origin = new LatLng(leaLocation.lat, leaLocation.lng);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions().icon(descriptor).position(origin).draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setClickable(false);
            //往地图上添加marker
        }
    }

    private void retrueLocationCenter() {
        if (loactionMarker != null) {
            // Centres on the location marker at zoom 14 with zero tilt and bearing.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(loactionMarker.getPosition(), 14, 0, 0));
            changeCamera(cameraUpdate);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }

    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstCreateFence) {

    }

    /**
     * Filled asynchronously by the POI callbacks; clearSelected walks it to close info windows.
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    /**
     * true means the navigation map type is selected, false means satellite.
     */
    private boolean isVector = true;

    @Override
    public void onPause() {
        super.onPause();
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

    /**
     * Screen pixel coordinates from the latest locationRect call, null until the crop view
     * reports. Elsewhere center is only tested for null as the "rectangle known" flag, and it is
     * passed to the mask.
     */
    private Point center = null;//中心点，屏幕坐标
    private Point up_left = null;
    private Point up_right = null;
    private Point bottom_left = null;
    private Point bottom_right = null;

    //    设备列表
    Request<String> request = null;

    /**
     * Devices from the response whose id appears in the fence's devices_id.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();
    //    设备列表请求回调
    HttpListener<String> getDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonSTr = response.get();
                L.i(jsonSTr);
                handleDeviceData(jsonSTr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
//            更新失败
        }
    };

    private void requestDeviceList() {
        // GET request carrying the app token in the authentication header, queued with what = 0.
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, getDeviceListener, false, false);
    }

    /**
     * Expects a JSON array of device objects and keeps those whose id appears in devices_id. For
     * devices a, b, c and devices_id [b, c], two markers follow. A duplicate id in devices_id adds
     * the same bean twice. A parse error skips addMarkersToMap entirely.
     */
    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
//                选取在围栏的动物
                if (deviceBean != null) {
                    ArrayList<String> devices_id = fenceCreateBean.devices_id;
                    String id_ = deviceBean.id;
                    for (int j = 0; j < devices_id.size(); j++) {
                        String id = devices_id.get(j);
                        if (id.equals(id_)) {
                            devices.add(deviceBean);
                        }
                    }
                }
            }
            addMarkersToMap(devices);
        } catch (Exception e) {

        }
    }

    /**
     * Devices with point_location -1 get no marker. Values 0 and 3 are used as is; any other value
     * is treated as WGS-84 and converted to GCJ-02, which the map uses.
     */
    private void addMarkersToMap(ArrayList<DeviceBean> devices) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < devices.size(); i++) {
            DeviceBean bean = devices.get(i);
            int point_location = bean.point_location;
            if (point_location != -1) {
                LatLng latLng;
                if (point_location == 0 || point_location == 3) {
                    latLng = new LatLng(bean.latitude, bean.longitude);
                } else {
                    double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    latLng = new LatLng(ll[0], ll[1]);
                }
                builder.include(latLng);
                final LatLng myLatLng = latLng;
                //根据POI的经纬度调用接口获取地址
                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem) {

                        ArrayList<Object> beans = new ArrayList<Object>();
                        beans.add(bean);
                        beans.add(poiItem);
                        int resId = R.drawable.icon_camal_location;
                        // The state icon replaces the default only when both an update time and a
                        // battery voltage other than -1 are present.
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1.0) {
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
                        MarkerOptions markerOption = new MarkerOptions().icon(descriptor).position(myLatLng).title("title").snippet("Snippet").draggable(false);
                        Marker marker = aMap.addMarker(markerOption);
                        startGrowAnimation(marker);
                        marker.setObject(beans);
                        deviceMarkers.add(marker);
                    }

                    @Override
                    public void failedPOI() {
                        ArrayList<Object> beans = new ArrayList<Object>();
                        beans.add(bean);
                        int resId = R.drawable.icon_camal_location;
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1.0) {
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
                        MarkerOptions markerOption = new MarkerOptions().icon(descriptor).position(myLatLng).title("title").snippet("Snippet").draggable(false);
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


    /**
     * Called by the crop view with its rectangle's corner coordinates. With start (100,200) and
     * end (600,900), up_right becomes (600,200), bottom_left (100,900) and center (250,350).
     */
    @Override
    public void locationRect(int startX, int startY, int endX, int endY) {
        String formatStr = String.format("startX:%s,startY:%s,endX:%s,endY:%s", startX, startY, endX, endY);
        com.brivoro.cattle.utils.L.i(TAG, formatStr);
        //中心点
        center = new Point(Math.abs(endX - startX) / 2, Math.abs(endY - startY) / 2);
        up_left = new Point(startX, startY);
        up_right = new Point(endX, startY);
        bottom_left = new Point(startX, endY);
        bottom_right = new Point(endX, endY);
    }
}
