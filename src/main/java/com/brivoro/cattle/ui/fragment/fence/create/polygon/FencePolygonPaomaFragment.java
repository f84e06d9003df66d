/*
 * Records the device's successive location fixes as the corners of a polygon fence, marks each fix
 * on an AMap map, and joins consecutive fixes with lines. When the user ends editing with at least
 * three points, it stops location updates and closes the points into a filled polygon. On confirm,
 * it either posts the points as an EventFenceDraw or opens FenceAddStep2Activity, and then
 * finishes the host activity. It also places a marker for each device, after a POI lookup per
 * device, whose info window buttons open navigation or tracking screens. The drawing state lives
 * in shared fields: savePoints, saveMarkers, saveLines, fencePolygon, loactionMarker and
 * isFirstCreateFence. initCreate resets all of them, and every location fix that arrives adds to
 * them.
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
import android.view.animation.Animation;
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
 * 创建围栏地图的Fragment
 * <p/>
 * 依次记录定位点绘制多边形
 */


public class FencePolygonPaomaFragment extends BaseBundleMapFragment implements View.OnClickListener, AMap.OnCameraChangeListener {

    /**
     * Tag that removeFragment and removeFragmentPolygon pass to findFragmentByTag, so removal only
     * finds this fragment if it was added under this same tag.
     */
    public static final String TAG = "[FencePolygonPaomaFragment.class]";
    private View mView;
    /**
     * Bundle key for the single boolean argument, which initData copies into isEditorFence.
     */
    private static final String ARG = "arg";
    /**
     * When true, the finished fence is posted on EventBus; when false, FenceAddStep2Activity is
     * opened with it instead.
     */
    private boolean isEditorFence = false;


    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    private MakerWinAdapter infoWinAdapter;
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;
    private ImageView img_love_address;

    private TextView tv_scale;

    private LinearLayout ll_select_menu;
    private LinearLayout ll_begin_create;
    private LinearLayout ll_fence_end_editor;
    private LinearLayout ll_complete_create;
    private LinearLayout ll_fence_complete_retry;
    private LinearLayout ll_fence_complete_ok;


    /**
     * Device markers, added one by one as each POI lookup returns; a map click walks this list to
     * hide their info windows.
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    /**
     * Current basemap choice: changeMapStyle(false) flips it, and changeMapStyle(true) only
     * applies it.
     */
    private boolean isVector = true;

    /**
     * Stores arg under ARG so initData can read it after the framework creates the view, e.g.
     * newInstance(true) puts the fragment in edit mode.
     */
    public static FencePolygonPaomaFragment newInstance(boolean arg) {
        FencePolygonPaomaFragment fragment = new FencePolygonPaomaFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }
    //----------------多边形的创建-------------------------
    private Marker loactionMarker = null;


    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.view_fence_polygon_paoma, container, false);

        // Assigned before mapView.onCreate so the offline cache directory is already set when the
        // map is built.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (TextureMapView) mView.findViewById(R.id.mapView);
        // TextureMapView needs the host's lifecycle calls; this forwards onCreate, and onResume,
        // onPause, onDestroy and onSaveInstanceState below forward the rest.
        mapView.onCreate(savedInstanceState);

        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        // The marker and location switchers are not used in this drawing mode.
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

        mView.findViewById(R.id.ll_love).setVisibility(View.GONE);
        img_love_address = (ImageView) mView.findViewById(R.id.img_love_address);

        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);

        //-----------------选择背景-----------------------------

        ll_select_menu = (LinearLayout) mView.findViewById(R.id.ll_select_menu);

        // Both exit buttons ask for confirmation first; one returns the activity to its main mode,
        // the other to the polygon mode.
        mView.findViewById(R.id.ll_remove_fragment_mode_all).setOnClickListener(this);
        mView.findViewById(R.id.ll_remove_fragment_mode_polygon).setOnClickListener(this);

        ll_begin_create = (LinearLayout) mView.findViewById(R.id.ll_begin_create);

        ll_fence_end_editor = (LinearLayout) mView.findViewById(R.id.ll_fence_end_editor);
        // Ends point collection through completeCreateFence, which refuses fewer than three
        // points.
        ll_fence_end_editor.setOnClickListener(this);

        ll_complete_create = (LinearLayout) mView.findViewById(R.id.ll_complete_create);

        ll_fence_complete_retry = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_retry);
        // Retry discards the drawn fence and starts collecting from scratch.
        ll_fence_complete_retry.setOnClickListener(this);

        ll_fence_complete_ok = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);

        return mView;
    }

    /**
     * The steps run in this order: read the argument, hide the controls while the map is set up,
     * show them again, slide the menu in, then reset the drawing state before location updates
     * start. As a result, the first fix that arrives always lands on empty lists.
     */
    @Override
    protected void initData(boolean hasRestoreInstance) {

        isEditorFence = getArguments().getBoolean(ARG);

        chooseModeStyleUI(false);

        initMap();

        chooseModeStyleUI(true);

        showMenu();

        isCompleteMenu(false);


        //----------多边形的创建--------------------------------------------

        initSensor();

        initAMapLocation();

        getDeviceList();
    }

    /**
     * Buttons go GONE when hidden, but the menu only goes INVISIBLE, so it keeps its place in the
     * layout.
     */
    private void chooseModeStyleUI(boolean isShow) {
        int type = isShow ? View.VISIBLE : View.GONE;

        img_map_orign_switcher.setVisibility(type);
        img_fence_loaction_mine.setVisibility(type);
        img_zoom_out.setVisibility(type);
        img_zoom_in.setVisibility(type);
        if (type == View.GONE) {
            ll_select_menu.setVisibility(View.INVISIBLE);
        } else {
            ll_select_menu.setVisibility(type);
        }

    }

    /**
     * Slides the menu up from one menu-height below its resting place over 300 ms.
     */
    private void showMenu() {
        ll_select_menu.setVisibility(View.VISIBLE);
        int moveHeight = ll_select_menu.getHeight();
        Animation translateAnimation = new TranslateAnimation(0, 0, moveHeight, 0);
        translateAnimation.setDuration(300);
        ll_select_menu.startAnimation(translateAnimation);
    }

    /**
     * With false, this both restores the begin menu and calls initCreate, so any points drawn so
     * far are erased.
     */
    private void isCompleteMenu(boolean isComplete) {
        if (isComplete) {
            ll_begin_create.setVisibility(View.GONE);
            ll_complete_create.setVisibility(View.VISIBLE);
        } else {
            ll_begin_create.setVisibility(View.VISIBLE);
            ll_complete_create.setVisibility(View.GONE);
            initCreate();
        }
    }

    @Override
    public void onClick(View v) {
        boolean isGo = false;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_remove_fragment_mode_all:
                exitFragmentModle();
                break;

            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.ll_fence_complete_ok:
                finishActivity();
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
            case R.id.ll_remove_fragment_mode_polygon:
                exitFragmentPloygon();
                break;


            case R.id.ll_fence_end_editor:

                completeCreateFence();

                break;
            case R.id.ll_fence_complete_retry:

                // The new location request is made first, then isCompleteMenu(false) clears the
                // old points and polygon; isFirstCreateFence becomes true again, so the next fix
                // is drawn as the blue first point.
                requestAmapLocation();//重新请求定位

                isCompleteMenu(false);

                break;

            default:
                break;
        }
        if (isGo) {
            startActivity(intent);
        }
    }

    /**
     * Runs after the polygon is closed and needs more than two points. Each point becomes a
     * {latitude, longitude} pair, with no closing repeat of the first point; for example, four
     * points give four pairs. The host activity is finished before startActivity is called for the
     * non-edit case.
     */
    private void finishActivity() {
        Intent intent = null;
        if (savePoints.size() > 2) {
            FenceCreateBean fence = new FenceCreateBean();
            fence.fenceDrawType = 0;
            fence.type = "Polygon";
            ArrayList<double[]> gcj_points = new ArrayList<>();
            for (LatLng latLng : savePoints) {
                double[] latlngDouble = {latLng.latitude, latLng.longitude};
                gcj_points.add(latlngDouble);
            }
            fence.setGCJ_Points(gcj_points);
            if (isEditorFence) {
                EventFenceDraw event = new EventFenceDraw();
                event.fenceCreate = fence;
                EventBus.getDefault().post(event);
            } else {
                intent = new Intent(activity, FenceAddStep2Activity.class);
                // The receiving activity must read the fence under this exact literal key.
                intent.putExtra("[FenceAddStep2Activity.class]", fence);
            }
            activity.finish();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The null check makes this run once, so the listeners and adapter are registered only the
     * first time.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();

            //map初始化
            //地图绑定CustomWin
            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    // Index 0 of the marker's object list is always the DeviceBean, as built in
                    // addDeviceMarkers; index 1, when present, is the PoiItem.
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList) marker.getObject()).get(0);
                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    DeviceBean deviceBean = (DeviceBean) ((ArrayList) marker.getObject()).get(0);
                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }
            });
            //点击地图的时候关闭信息框
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                // A tap on the map itself closes any open device info window.
                @Override
                public void onMapClick(LatLng latLng) {
                    clearSelected();//隐藏信息框
                }
            });

            aMap.setInfoWindowAdapter(infoWinAdapter);


            // Applies the current isVector value without toggling it.
            changeMapStyle(true);
            mUiSettings = aMap.getUiSettings();
            // The built-in scale and zoom controls are turned off because tv_scale and the custom
            // zoom buttons replace them; rotation is disabled too.
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);

            aMap.setOnCameraChangeListener(this);
            // Sets the scale label once now, because the camera listener only fires on later
            // moves.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));

            // Starts at zoom 3 over the current target with no tilt or bearing; the first location
            // fix later zooms to 14.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(aMap.getCameraPosition().target, 3, 0, 0));
            changeCamera(cameraUpdate);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Keeps the scale label in step while the camera moves; onCameraChangeFinish sets the
        // final value.
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }


    /**
     * 隐藏所有设备标记的信息框
     */
    private void clearSelected() {
        for (Marker marker : deviceMarkers) {
            marker.hideInfoWindow();
        }
    }

    /**
     * The button icon always shows the style a tap will switch to. For example, when isVector is
     * true, a tap selects satellite, sets isVector to false and shows the vector icon.
     */
    private void changeMapStyle(boolean isDefault) {
        if (isDefault) {
            if (isVector) { //true 矢量
                aMap.setMapType(4);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            }
        } else {
            if (isVector) {//true 矢量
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
     * Steps the zoom by two levels, e.g. 14 becomes 16 when isOut is true, or 12 otherwise,
     * animated from the current camera zoom.
     */
    private void zoomMapStyle(boolean isOut) {
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom = zoom + 2;
        } else {
            zoom = zoom - 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    /**
     * Ignores null. Each call adds a new marker and overwrites the field, so it is only used for
     * the first point. The marker is centred on the fix and does not respond to taps.
     */
    private void addLocationMarker(LatLng latLng) {
        if (latLng != null) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                    .position(latLng)
                    .draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setAnchor(0.5f, 0.5f);
            loactionMarker.setClickable(false);
        }
    }

    /**
     * Does nothing until addLocationMarker has created the marker.
     */
    private void changeLocationMarker(LatLng latLng) {
        if (loactionMarker != null) {
            loactionMarker.setPosition(latLng);
        }
    }

    /**
     * Builds markers from deviceBeens. Devices with point_location -1 are skipped, 0 and 3 are
     * used as given, and any other value is converted with Latlng84_To_Gcj02. Each device starts
     * its own POI lookup, so markers appear in the order the lookups finish, not in list order.
     */
    @Override
    protected void addDeviceMarkers() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < deviceBeens.size(); i++) {
            final DeviceBean bean = deviceBeens.get(i);
            LatLng latLng;

            int point_location = bean.point_location;
            if (point_location != -1) {
                if (point_location == 0 || point_location == 3) {
                    latLng = new LatLng(bean.latitude, bean.longitude);
                } else {
                    double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    latLng = new LatLng(ll[0], ll[1]);
                }
                builder.include(latLng);
                // A final copy so the anonymous POI callback can capture the position.
                final LatLng myLatLng = latLng;

                //标记添加到地图
                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem) {
                        // Order matters: the bean must stay at index 0 because clickNavi and
                        // clickTracker cast element 0.
                        final ArrayList beans = new ArrayList();
                        beans.add(bean);
                        beans.add(poiItem);
                        int resId = R.drawable.icon_camal_location;
                        // Both a non-empty update time and a voltage other than -1 are needed to
                        // choose a state icon; otherwise the default location icon is kept.
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {//有更新时间和电压时按状态选图标
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }

                        BitmapDescriptor descriptor = BitmapDescriptorFactory
                                .fromResource(resId);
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

                    @Override
                    public void failedPOI() {
                        // On lookup failure the list holds only the bean, which still satisfies
                        // the adapter callbacks that read index 0.
                        final ArrayList beans = new ArrayList();
                        beans.add(bean);
                        //标记添加到地图

                        int resId = R.drawable.icon_camal_location;
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {//有更新时间和电压时按状态选图标
                            resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }

                        BitmapDescriptor descriptor = BitmapDescriptorFactory
                                .fromResource(resId);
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
                // THREAD_POOL_EXECUTOR lets the lookups for all devices run in parallel rather
                // than one after another on the serial default executor.
                poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Overrides the base-class hook that receives a location. addFenceCreatePoint sets the field
     * isFirstCreateFence to false through addSaveMarker, but the branch below tests the parameter,
     * so it still sees the original value. On the first point it creates the location marker,
     * hands it to the base class, and zooms to 14 on the fix.
     */
    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstCreateFence) {

        this.isFirstCreateFence = isFirstCreateFence;
        LatLng curLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

        // Must come after the field assignment above, because addSaveMarker picks the blue
        // first-point icon from that field.
        addFenceCreatePoint(curLatLng);
        if (isFirstCreateFence) {

            addLocationMarker(curLatLng);
            setLocationMarker(loactionMarker);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(curLatLng, 14, 0, 0));
            changeCamera(cameraUpdate);
        } else {
            changeLocationMarker(curLatLng);
        }
    }

    /**
     * True until the first corner marker is drawn; initCreate sets it back.
     */
    private boolean isFirstCreateFence = true;

    /**
     * Fence corners in the order the fixes arrived. saveMarkers holds one marker per point, and
     * saveLines holds one segment per consecutive pair, so it has one fewer entry than savePoints.
     */
    private ArrayList<LatLng> savePoints = new ArrayList<>();
    private ArrayList<Marker> saveMarkers = new ArrayList<>();
    private ArrayList<Polyline> saveLines = new ArrayList<>();
    /**
     * The closed polygon shown after completion.
     */
    private Polygon fencePolygon = null;


    /**
     * Removes every drawn marker, segment and the polygon from the map and empties the lists, so
     * the next fix starts a new fence as its first point.
     */
    private void initCreate() {
        isFirstCreateFence = true;
        savePoints.clear();
        if (loactionMarker != null)
            loactionMarker.remove();

        for (Marker marker : saveMarkers) {
            marker.remove();
        }
        saveMarkers.clear();
        for (Polyline polyline : saveLines) {
            polyline.remove();
        }
        saveLines.clear();

        if (fencePolygon != null) {
            fencePolygon.remove();
        }
    }

    /**
     * Ignores null. The point is appended before addSaveLine runs, because the line uses the last
     * two entries of savePoints.
     */
    void addFenceCreatePoint(LatLng curPoint) {
        if (curPoint != null) {
            savePoints.add(curPoint);
            addSaveMarker(curPoint);
            addSaveLine();

        }
    }

    /**
     * The first corner gets the blue icon and all later corners the yellow one. The flag is
     * cleared here, so only one blue marker appears per fence.
     */
    private void addSaveMarker(LatLng latLng) {

        BitmapDescriptor descriptor;
        if (isFirstCreateFence) {
            descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker_circle);
        } else {
            descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_yellow_marker_circle);
        }
        isFirstCreateFence = false;
        MarkerOptions markerOption = new MarkerOptions().icon(descriptor)
                .position(latLng)
                .draggable(false);
        Marker saveMarker = aMap.addMarker(markerOption);
        saveMarker.setAnchor(0.5f, 0.5f);
        saveMarkers.add(saveMarker);
    }

    /**
     * Draws only the newest segment, e.g. after the third point count is 3 and the line runs from
     * savePoints[1] to savePoints[2]; the first point draws nothing.
     */
    private void addSaveLine() {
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
     * The segment lines are taken off the map because the polygon edges replace them, while the
     * corner markers stay visible. Location updates end here so no more corners are added after
     * the fence is closed.
     */
    void completeCreateFence() {
        if (savePoints.size() > 2) {
            isCompleteMenu(true);
            for (Polyline polyline : saveLines) {
                polyline.remove();
            }
            endAmapLocation();
            addFencePolygon();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
    }

    /**
     * The polygon closes itself between the last and first point. Stroke and fill colours come
     * from the shared AmapFenceStyle instance.
     */
    private void addFencePolygon() {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(savePoints);
        polygonOptions.strokeWidth(4)
                .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor());
        fencePolygon = aMap.addPolygon(polygonOptions);
    }

    /**
     * Recentres on the latest fix at zoom 14, or shows an error toast if no location marker exists
     * yet.
     */
    private void retrueLocationCenter() {//返回最近的定位点
        if (loactionMarker != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(loactionMarker.getPosition(), 14, 0, 0));
            changeCamera(cameraUpdate);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }

    /**
     * This and the following base-class hooks need no work in this fragment.
     */
    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }


    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the map view, as TextureMapView requires.
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also releases location tracking through the base class's destroyLocation.
        mapView.onDestroy();
        destroyLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the map view's state in the outgoing bundle.
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Asks for confirmation. On confirm, removeFragment is posted to run 100 ms later instead of
     * inside the dialog callback.
     */
    private void exitFragmentModle() {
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

    /**
     * Destroys the map, removes the fragment found by TAG, then, if the activity implements
     * IDialogShowModle, calls showMainModle. Any exception is caught and ignored, so a failed
     * removal is silent.
     */
    private void removeFragment() {
        try {
            mapView.onDestroy();
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(FencePolygonPaomaFragment.TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showMainModle();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Same dialog as exitFragmentModle, but removal runs at once and leads back to the polygon
     * mode.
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
     * Same steps as removeFragment except for the activity callback, which here is
     * showPolygonModle.
     */
    private void removeFragmentPolygon() {
        try {
            mapView.onDestroy();
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(FencePolygonPaomaFragment.TAG);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showPolygonModle();
            }
        } catch (Exception e) {
        }
    }
}
