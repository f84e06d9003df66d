/*
 * Lets the user build a polygon fence from typed coordinates, one "longitude,latitude" pair per
 * line, or from saved favourite addresses, and draws it on an AMap view next to device markers and
 * the phone's location marker. The submit button runs enterFenceMap, which parses the text, wipes
 * the previous drawing through initCreate and hands the points to addFenceCreatePoint, which
 * places vertex markers and then calls completeCreateFence to draw the filled polygon. savePoints
 * keeps vertices exactly as entered, while everything drawn on the map first goes through
 * LatLngTransformUtils.Latlng84_To_Gcj02. The confirm button turns savePoints into a
 * FenceCreateBean and either posts it on the EventBus or opens FenceAddStep2Activity, depending on
 * isEditorFence, and then finishes the host activity. Map lifecycle calls are forwarded to the
 * TextureMapView from the fragment's own lifecycle overrides.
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
import android.widget.Button;
import android.widget.EditText;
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
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.FenceAddStep2Activity;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseBundleMapFragment;
import com.brivoro.cattle.ui.widgets.dialog.LoveAddressDialog;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.AmapFenceStyle;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own click, camera-change and favourite-address dialog listener, so one instance
 * receives every UI callback used here.
 */
public class FencePolygonJingqueFragment extends BaseBundleMapFragment implements View.OnClickListener, AMap.OnCameraChangeListener, LoveAddressDialog.ILoveAddressDialog {

    /**
     * Both removal paths look this fragment up by this tag, so removal only works if the fragment
     * was added under the same string.
     */
    public static final String TAG = "[FencePolygonJingqueFragment.class]";
    /**
     * Bundle key shared by newInstance, which writes the edit-mode flag, and initData, which reads
     * it back.
     */
    private static final String ARG="arg";
    private View mView;
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;
    private ImageView img_love_address;
    private LinearLayout ll_love;
    private LinearLayout ll_scale;
    private TextView tv_scale;
    private LinearLayout ll_select_menu;
    private LinearLayout ll_complete_create;
    private LinearLayout ll_fence_complete_retry;
    private LinearLayout ll_fence_complete_ok;
    private LinearLayout ll_fence_editor_point;
    private EditText et_latlngs;
    private Button btn_submmit_points;


    private UiSettings mUiSettings;
    private TextureMapView mapView;
    private AMap aMap;
    private MakerWinAdapter infoWinAdapter;
    /**
     * When true, finishActivity posts the fence as an EventFenceDraw event; when false, it
     * launches FenceAddStep2Activity instead.
     */
    private boolean isEditorFence=false;

    /**
     * Natural height of the point-editor panel, used as the slide distance for both its show and
     * its hide animations.
     */
    int view_height = 0;

    private LoveAddressDialog loveAddressDialog=null;
    /**
     * Only the most recently chosen favourite address keeps a marker; addAddressMarker removes the
     * previous one before adding a new one.
     */
    private Marker addressMarker=null;

    /**
     * Filled asynchronously by the POI task callbacks and walked by clearSelected to hide any open
     * info window.
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();

    /**
     * Tracks which map type is showing: true for the navi (vector) type, false for satellite.
     */
    private boolean isVector = true;

    /**
     * Stays null when no stored location was available at startup, and retrueLocationCenter relies
     * on that to show its location-failure toast.
     */
    private Marker loactionMarker = null;

    /**
     * Fence vertices in input order, untransformed; finishActivity serialises exactly this list.
     */
    private ArrayList<LatLng> savePoints = new ArrayList<>();
    /**
     * Vertex markers in GCJ-02 map coordinates; initCreate removes them from the map and clears
     * the list.
     */
    private ArrayList<Marker> saveMarkers = new ArrayList<>();
    private ArrayList<Polyline> saveLines = new ArrayList<>();
    /**
     * Removed and redrawn whenever the vertex set changes, so at most one polygon is meant to be
     * on the map.
     */
    private Polygon fencePolygon=null;


    /**
     * Stores the edit-mode flag in the arguments bundle so it is restored with the fragment rather
     * than held in a constructor field.
     */
    public static FencePolygonJingqueFragment newInstance(boolean isEditorFence) {
        FencePolygonJingqueFragment fragment = new FencePolygonJingqueFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG,isEditorFence);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected View initView(ViewGroup container, final Bundle savedInstanceState) {

        mView = getLayoutInflater().inflate(R.layout.view_fence_polygon_jingque, container, false);

        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);

        mapView = (TextureMapView) mView.findViewById(R.id.mapView);
        // Must be called from the hosting lifecycle, together with the onPause/onResume/onDestroy
        // forwards further down, or the map view will not render.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);

        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        // Marker and location switchers are hidden on this screen; only the map-type switcher, the
        // zoom buttons and the my-location button stay active.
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


        ll_love = (LinearLayout) mView.findViewById(R.id.ll_love);
        ll_love.setOnClickListener(this);
        img_love_address = (ImageView) mView.findViewById(R.id.img_love_address);

        ll_scale = (LinearLayout) mView.findViewById(R.id.ll_scale);
        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);



        ll_select_menu = (LinearLayout) mView.findViewById(R.id.ll_select_menu);

        // Both exit buttons only open a confirmation dialog; the fragment is removed after the
        // user confirms.
        mView.findViewById(R.id.ll_remove_fragment_mode_all).setOnClickListener(this);
        mView.findViewById(R.id.ll_remove_fragment_mode_polygon).setOnClickListener(this);






        ll_complete_create = (LinearLayout) mView.findViewById(R.id.ll_complete_create);

        ll_fence_complete_retry = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_retry);
        ll_fence_complete_retry.setOnClickListener(this);

        ll_fence_complete_ok = (LinearLayout) mView.findViewById(R.id.ll_fence_complete_ok);
        ll_fence_complete_ok.setOnClickListener(this);

        ll_fence_editor_point = (LinearLayout) mView.findViewById(R.id.ll_fence_editor_point);

        et_latlngs= (EditText) mView.findViewById(R.id.et_latlngs);
        btn_submmit_points=(Button)mView.findViewById(R.id.btn_submmit_points);
        btn_submmit_points.setOnClickListener(this);
        return mView;
    }


    @Override
    protected void initData(boolean isFragmentReload) {

        // Read here, not in newInstance's caller, so the value survives fragment recreation
        // through the arguments bundle.
        isEditorFence=getArguments().getBoolean(ARG);

        // UNSPECIFIED zero-size specs let the panel report its natural height even before layout
        // or while hidden, which gives the animations a real distance.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ll_fence_editor_point.measure(w, h);
        view_height = ll_fence_editor_point.getMeasuredHeight();
        chooseModeStyleUI(false);
        initMap();
        addLocationMarker();

        chooseModeStyleUI(true);

        getDeviceList();


    }

    @Override
    protected void initListener(boolean isFragmentReload) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean isFragmentReload) {

    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }

    /**
     * Toggles the map overlay controls together; isShow=false hides them and isShow=true shows
     * them again.
     */
    private void chooseModeStyleUI(boolean isShow){

        int type=isShow?View.VISIBLE:View.GONE;
        img_map_orign_switcher.setVisibility(type);
        img_fence_loaction_mine.setVisibility(type);
        img_zoom_out.setVisibility(type);
        img_zoom_in.setVisibility(type);
        // The select menu becomes INVISIBLE rather than GONE so it keeps its layout space and
        // surrounding views do not shift.
        if(type==View.GONE){
            ll_select_menu.setVisibility(View.INVISIBLE);
        }else {
            ll_select_menu.setVisibility(type);
        }

    }

    private void showFencePointEditorView() {

        ll_fence_editor_point.setVisibility(View.VISIBLE);
        // Slides the panel up from view_height pixels below its resting position over 300 ms.
        Animation animation = new TranslateAnimation(0, 0, view_height, 0);
        animation.setDuration(300);
        ll_fence_editor_point.startAnimation(animation);

    }

    private void closeFencePointEditorView() {

        // Slides the panel down by view_height over 500 ms; the translation only moves the
        // drawing, not the view itself.
        Animation animation = new TranslateAnimation(0, 0, 0, view_height);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end is what actually removes the panel; without this it would jump
                // back into place once the animation ends.
                ll_fence_editor_point.setVisibility(View.GONE);
            }
        });
        ll_fence_editor_point.startAnimation(animation);

    }

    /**
     * Parses the editor text, one "longitude,latitude" pair per line, and replaces the current
     * fence with the parsed vertices; any parsing exception ends in a single format-error toast.
     */
    private void enterFenceMap(){
        try {
            String inputStr = et_latlngs.getText().toString().trim();
            if(inputStr.contains("\\n")){
                T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
            }else {
                // Splits on real newlines; blank lines, including the leading one that
                // addAddressMarker can create, are skipped by the isEmpty check below.
                String[] lnglatStr = inputStr.split("\\n");
                ArrayList<String> listGpsLngLat = new ArrayList<>();
                for (String str : lnglatStr) {
                    if(!str.isEmpty()){
                        // A non-blank line without a comma aborts the whole submission before
                        // anything on the map is cleared.
                        if(str.contains(",")){
                            listGpsLngLat.add(str);
                        }else {
                            T.centerErrorToast(activity, "坐标点格式错误，经纬度请用逗号隔开");
                            return;
                        }
                    }
                }

                // A polygon needs at least three vertices, so two or fewer valid lines end in the
                // at-least-three-points toast.
                if(listGpsLngLat.size()>2) {

                    ArrayList<LatLng> gpsPoints=new ArrayList<>();
                    for(String lngLatStr:listGpsLngLat){
                        // Longitude comes first in the text, e.g. "116.39,39.90" becomes
                        // LatLng(39.90, 116.39); anything after the second field is ignored.
                        String[] lnglats = lngLatStr.split(",");
                        double lng=Double.parseDouble(lnglats[0]);
                        double lat=Double.parseDouble(lnglats[1]);
                        LatLng latLng=new LatLng(lat,lng);
                        gpsPoints.add(latLng);

                    }
                    // The old drawing is cleared before the new points are added, so submitting
                    // again replaces the fence instead of adding to it.
                    closeFencePointEditorView();
                    initCreate();
                    addFenceCreatePoint(gpsPoints);
                }else {
                    T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
                }
            }



        }catch (Exception e){
            // Catches bad numbers and lines such as "116.4," whose split yields a single element,
            // so reading index 1 throws.
            T.centerErrorToast(activity, "经纬度格式输入错误");
        }
    }

    private void enterFencePointsEditor() {
        showFencePointEditorView();
    }


    @Override
    public void onClick(View v) {

        boolean is_show_popup_window = false;
        Intent intent = null;
        switch (v.getId()) {

            case R.id.ll_remove_fragment_mode_all:
                exitFragmentModle();
                break;
            case R.id.ll_remove_fragment_mode_polygon:
                exitFragmentPloygon();
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.ll_fence_complete_retry:  //重新选择点阵
                // Reopens the editor with its text unchanged, so the user can amend the previous
                // input and submit again.
                enterFencePointsEditor();
                break;
            case R.id.ll_fence_complete_ok: //完成创建
                finishActivity();
                break;
            case R.id.ll_love:  //常用地址
                // The dialog is anchored to the scale bar, and this fragment receives the chosen
                // address through loveAddressItem.
                loveAddressDialog = LoveAddressDialog.createDialog(activity, ll_scale).setContent(this);
                loveAddressDialog.show();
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
            case R.id.btn_submmit_points:
                enterFenceMap();
                break;
        }

        if (is_show_popup_window) {
            return;

        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Only proceeds with more than two vertices; otherwise it shows a toast and leaves the
     * activity open.
     */
    private void finishActivity(){

        Intent intent =null;

        if(savePoints.size()>2){


            FenceCreateBean fence=new FenceCreateBean();
            // Draw type 0 together with the "Polygon" type string mark this bean as a polygon
            // fence.
            fence.fenceDrawType=0;
            fence.type="Polygon";

            ArrayList<double[]> gps_points = new ArrayList<>();
            for (LatLng latLng : savePoints) {
                // Each pair is stored latitude first, the reverse of the longitude-first order
                // used in the text box.
                double[] latlngDouble = {latLng.latitude, latLng.longitude};
                gps_points.add(latlngDouble);
            }
            fence.setGPS84_Points(gps_points);

            if(isEditorFence){
                // Edit mode hands the fence back through the EventBus to whichever subscriber is
                // editing, instead of starting the next step.
                EventFenceDraw event=new EventFenceDraw();
                event.fenceCreate=fence;
                EventBus.getDefault().post(event);
            }else {
                intent = new Intent(activity, FenceAddStep2Activity.class);
                intent.putExtra("[FenceAddStep2Activity.class]", fence);
            }

            // The host activity is finished in both modes; in create mode the step-2 intent is
            // started just below.
            activity.finish();
        }else{
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * EventBus handler: when an address-POI event arrives while the favourites dialog is open, the
     * dialog reloads its address list.
     */
    @Subscribe
    public void onEventAddressPoi(EventAddressPoi eventAddressPoi){
        if(loveAddressDialog!=null&&loveAddressDialog.isShowing()){
            loveAddressDialog.getListAddress();
        }
    }

    @Override
    public void loveAddressItem(AddressLoveFenceBean addressBean) {
        addAddressMarker(addressBean);
    }

    @Override
    public void loveAddressUpdate() {

    }

    /**
     * Adds a favourite address as the next vertex: it marks the address, moves the camera to it,
     * appends it to the text box and savePoints, and redraws the polygon from all vertices.
     */
    private void addAddressMarker(final AddressLoveFenceBean addressLoveFenceBean){

        if(addressMarker!=null){
            addressMarker.remove();
        }

        // The address is stored untransformed; only its on-map position is converted, the same way
        // typed points are.
        final double[] latlng_GCJ02 = LatLngTransformUtils.Latlng84_To_Gcj02(addressLoveFenceBean.latitude, addressLoveFenceBean.longitude);
        final LatLng myLatLng=new LatLng(latlng_GCJ02[0],latlng_GCJ02[1]);

        int resId = R.drawable.icon_map_love_selected;
        BitmapDescriptor customBitmapDescriptor = BitmapDescriptorFactory.fromResource(resId);
        MarkerOptions markerOption = new MarkerOptions().icon(customBitmapDescriptor).position(myLatLng).draggable(false);
        addressMarker = aMap.addMarker(markerOption);
        addressMarker.setClickable(false);
        //镜头移到addressMarker
        CameraPosition curCameraPosition = aMap.getCameraPosition();
        // Centres on the address but keeps the current zoom, with tilt and bearing reset to 0.
        CameraPosition cameraPosition=new CameraPosition(myLatLng,curCameraPosition.zoom,0,0);
        CameraUpdate update=CameraUpdateFactory.newCameraPosition(cameraPosition);
        changeCamera(update);

        //添加点到输入框
        LatLng gpsLatLng=new LatLng(addressLoveFenceBean.latitude, addressLoveFenceBean.longitude);
        // Appends in the editor's longitude-first format, e.g. an empty box becomes
        // "\n116.39,39.9"; that leading blank line is skipped by enterFenceMap's parser.
        String orignstr=et_latlngs.getText().toString().trim();
        orignstr+="\n"+gpsLatLng.longitude+","+gpsLatLng.latitude;
        et_latlngs.setText(orignstr);

        //添加点数据
        savePoints.add(gpsLatLng);

        //添加marker
        addSaveMarker(myLatLng,savePoints.size()-1);
        // The old polygon is removed before addFencePolygon draws the new one, which already
        // includes this point.
        if(fencePolygon!=null){
            fencePolygon.remove();
        }
        addFencePolygon();

    }

    /**
     * The aMap null check makes map setup run only once, even if initData runs again.
     */
    private void initMap() {

        if (aMap == null) {
            aMap = mapView.getMap();
            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {

                    //跳转到Navi地图界面
                    ArrayList<Object> beans = (ArrayList<Object>) marker.getObject();
                    // Element 0 of the marker's object list is always the DeviceBean, as built by
                    // addDeviceMarkers; element 1, when present, is the POI.
                    DeviceBean deviceBean = (DeviceBean) beans.get(0);

                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {

                    //跳转到Tracker地图界面
                    ArrayList<Object> beans = (ArrayList<Object>) marker.getObject();
                    DeviceBean deviceBean = (DeviceBean) beans.get(0);

                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);
                    marker.hideInfoWindow();

                }
            });
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map closes any device info window that is open.
                    clearSelected();
                }
            });

            aMap.setInfoWindowAdapter(infoWinAdapter);

            // With true, the map type stored in isVector is applied without being toggled.
            changeMapStyle(true);

            mUiSettings = aMap.getUiSettings();

            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            // Rotation is turned off so the map always keeps north up.
            aMap.getUiSettings().setRotateGesturesEnabled(false);

            aMap.setOnCameraChangeListener(this);

            // The scale label is set once here and then kept in step by the camera-change
            // callbacks.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
            // Starts zoomed far out at level 3 around the map's current centre.
            CameraPosition cameraPosition=new CameraPosition(aMap.getCameraPosition().target,3,0,0);
            CameraUpdate update=CameraUpdateFactory.newCameraPosition(cameraPosition);
            changeCamera(update);
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Both camera callbacks recompute the label from the live zoom level.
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
     * With true, the current isVector type is applied as it is; with false, the type is toggled
     * and isVector flipped. The button always shows the icon of the type you would switch to.
     */
    private void changeMapStyle(boolean isDefaultMapType) {

        if (isDefaultMapType) {
            if (isVector) {
                aMap.setMapType(com.amap.api.maps.AMap.MAP_TYPE_NAVI);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);

            } else {
                aMap.setMapType(com.amap.api.maps.AMap.MAP_TYPE_SATELLITE);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);

            }
        } else {
            if (isVector) {
                aMap.setMapType(com.amap.api.maps.AMap.MAP_TYPE_SATELLITE);
                isVector = false;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);

            } else {
                aMap.setMapType(com.amap.api.maps.AMap.MAP_TYPE_NAVI);
                isVector = true;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);

            }
        }

    }

    /**
     * img_zoom_out passes true and adds 2 zoom levels, e.g. 10 to 12, which zooms closer;
     * img_zoom_in subtracts 2.
     */
    private void zoomMapStyle(boolean isZoomOut) {
        float curZoom = aMap.getCameraPosition().zoom;
        float nextZoom = curZoom;
        if (isZoomOut) {
            nextZoom = curZoom + 2;
        } else {
            nextZoom = curZoom - 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(nextZoom));

    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    @Override
    protected void addDeviceMarkers() {

        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (int i = 0; i < deviceBeens.size(); i++) {
            final DeviceBean bean = deviceBeens.get(i);

            // 点位信息有效
            int point_location = bean.point_location;
            // A point_location of -1 marks a device with no usable fix, so it gets no marker.
            if (point_location != -1) {
                final LatLng myLatLng;
                // Types 0 and 3 are drawn with their coordinates as they are; all other types are
                // converted with Latlng84_To_Gcj02 first.
                if (point_location == 0 || point_location == 3) {
                    myLatLng = new LatLng(bean.latitude, bean.longitude);
                } else {
                    final double[] latlng_GCJ02 = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                    myLatLng = new LatLng(latlng_GCJ02[0], latlng_GCJ02[1]);
                }
                builder.include(myLatLng);
                // Markers are created in the callbacks, so each one appears only when its lookup
                // returns, and deviceMarkers may end up in a different order from deviceBeens.
                POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                    @Override
                    public void successPOI(PoiItem poiItem) {

                        ArrayList<Object> beans = new ArrayList<>();
                        beans.add(bean);
                        beans.add(poiItem);
                        int res = R.drawable.icon_camal_location;
                        // The default icon is kept unless the device has both a non-empty update
                        // time and a battery reading other than -1.
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                            res = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor customBitmapDescriptor = BitmapDescriptorFactory.fromResource(res);
                        MarkerOptions markerOption = new MarkerOptions().icon(customBitmapDescriptor).position(myLatLng).title("title").snippet("Snippet").draggable(false);
                        Marker m1 = aMap.addMarker(markerOption);
                        startGrowAnimation(m1);
                        m1.setObject(beans);
                        deviceMarkers.add(m1);
                    }

                    @Override
                    public void failedPOI() {
                        ArrayList<Object> beans = new ArrayList<>();
                        beans.add(bean);
                        int res = R.drawable.icon_camal_location;
                        if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {

                            res = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                        }
                        BitmapDescriptor customBitmapDescriptor = BitmapDescriptorFactory.fromResource(res);
                        MarkerOptions markerOption = new MarkerOptions().icon(customBitmapDescriptor).position(myLatLng).title("title").snippet("Snippet").draggable(false);
                        Marker m1 = aMap.addMarker(markerOption);
                        startGrowAnimation(m1);
                        m1.setObject(beans);
                        deviceMarkers.add(m1);


                    }
                }, myLatLng, activity);
                // Runs on the shared thread pool, so lookups for different devices can run in
                // parallel.
                poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }


    }

    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean isFirstLocation) {

    }

    /**
     * Places a marker at the stored location, with no coordinate conversion; if no location is
     * stored, loactionMarker stays null.
     */
    private void addLocationMarker(){
        LeaLocation leaLocation = LeaAnder.instance().leaLocation;
        if (leaLocation != null) {
            LatLng origin_point = new LatLng(leaLocation.lat, leaLocation.lng);
            int res = R.drawable.icon_navi_location;
            BitmapDescriptor customBitmapDescriptor = BitmapDescriptorFactory.fromResource(res);
            MarkerOptions markerOption = new MarkerOptions().icon(customBitmapDescriptor).position(origin_point).draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setClickable(false);
        }
    }

    /**
     * Removes all vertices, vertex markers, segment lines and the polygon from the map, so a fresh
     * point set can be drawn.
     */
    private void initCreate(){

        //保存pp点
        savePoints.clear();

        for (Marker maker:saveMarkers) {
            maker.remove();
        }
        saveMarkers.clear();


        //保存p线
        for (Polyline polyline:saveLines) {
            polyline.remove();
        }
        saveLines.clear();

        if(fencePolygon!=null){
            fencePolygon.remove();
        }
    }


    /**
     * Adds each point to savePoints as given and puts its marker at the converted position, then
     * draws the polygon.
     */
    void addFenceCreatePoint(ArrayList<LatLng> latLngs){

        for (int i = 0; i <latLngs.size(); i++) {
            LatLng latLng = latLngs.get(i);
            savePoints.add(latLng);
            double[] gcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(latLng.latitude, latLng.longitude);
            // Passing the loop index makes the first vertex blue and the rest yellow.
            addSaveMarker(new LatLng(gcj02[0], gcj02[1]),i);
        }

        completeCreateFence();

    }

    /**
     * Index 0 gets the blue start-point icon and every other index the yellow one.
     */
    private void addSaveMarker(LatLng latLng,int position) {

        BitmapDescriptor customBitmapDescriptor ;
        if(position==0){
            customBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker_circle);

        }else{
            customBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_yellow_marker_circle);
        }

        MarkerOptions markerOption = new MarkerOptions().icon(customBitmapDescriptor).position(latLng).draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        // The centre anchor places the middle of the circle icon on the coordinate, not its bottom
        // edge.
        marker.setAnchor(0.5f, 0.5f);
        saveMarkers.add(marker);
    }



    /**
     * Draws one segment between the last two vertices in savePoints, and only once there are at
     * least two.
     */
    private void addSaveLine(){


        int size = savePoints.size();
        if (size > 1) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(10);
            polylineOptions.color(getResources().getColor(R.color.fence_yellow));
            // Segments use the untransformed savePoints values, unlike the markers and the
            // polygon, which are converted first.
            polylineOptions.add(savePoints.get(size - 2), savePoints.get(size - 1));
            Polyline polyline = aMap.addPolyline(polylineOptions);
            saveLines.add(polyline);
        }
    }

    /**
     * Draws the polygon once there are more than two vertices; with fewer, it shows the
     * at-least-three-points toast.
     */
    void completeCreateFence(){

        if(savePoints.size()>2){

            // Segment lines are taken off the map before the filled polygon replaces them.
            for (Polyline polyline:saveLines) {
                polyline.remove();
            }

            addFencePolygon();
        }else{
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }

    }

    /**
     * Uses every point in savePoints, converted to GCJ-02, as a vertex and then fits the camera to them. Both callers
     * reach it with at least one point in the list.
     */
    private void addFencePolygon(){

        // Vertices are converted on every redraw, so savePoints itself never holds converted
        // values.
        PolygonOptions polygonOptions = new PolygonOptions();
        ArrayList<LatLng> mapPoints = new ArrayList<>();
        for (LatLng latLng : savePoints) {
            double[] gcj02 = LatLngTransformUtils.Latlng84_To_Gcj02(latLng.latitude, latLng.longitude);
            mapPoints.add(new LatLng(gcj02[0], gcj02[1]));
        }
        polygonOptions.addAll(mapPoints);
        // Border and fill colours come from the shared AmapFenceStyle instance, so fences here
        // look the same as fences elsewhere.
        polygonOptions.strokeWidth(4)
                .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor());

        fencePolygon = aMap.addPolygon(polygonOptions);

        //缩放到当前多边形
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds are built from the converted points, so they match what is actually drawn.
        for (LatLng latLng : mapPoints) {
            builder.include(latLng);
        }
        LatLngBounds latLngBounds = builder.build();
        zoomFirstCamera(latLngBounds);

    }

    /**
     * Fits the camera to the bounds with no padding, then 800 ms later zooms out one more level
     * around whatever the centre is at that moment.
     */
    private void zoomFirstCamera(LatLngBounds latLngBounds) {

        if (latLngBounds != null) {
            // Padding 0 puts the outermost vertices at the screen edge, which is why the delayed
            // extra zoom-out follows.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
            changeCamera(cameraUpdate);
            //延时后再缩小一级，给边界留出空间
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LatLng center = aMap.getCameraPosition().target;
                    // One level less halves the map scale, e.g. a fitted zoom of 15 becomes 14, so
                    // the outline sits well inside the view.
                    float curZoom = aMap.getCameraPosition().zoom - 1;
                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(center, curZoom, 0f, 0f));
                    changeCamera(update);
                }
            }, 800);
        }
    }

    /**
     * Centres on the location marker at zoom 14; without one, it shows the location-failure toast.
     */
    private void retrueLocationCenter() {
        if (loactionMarker != null) {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(loactionMarker.getPosition(), 14, 0, 0));
            changeCamera(update);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 方法必须重写
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 方法必须重写
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 方法必须重写
        mapView.onResume();
    }

    /**
     * Gives the map view the chance to store its state in the same bundle that initView later
     * passes to mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Asks for confirmation, then leaves this mode and tells the host to show its main mode.
     */
    private void exitFragmentModle(){
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener listener=new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {

                // Removal runs 100 ms after confirmation rather than inside the dialog callback
                // itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        removeFragment();

                    }
                },100);

            }
        };
        dialog.setListener(listener);

        dialog.setTitle("退出自定义区域");
        dialog.setContent("此操作将退出当前绘制模式");
        dialog.setButton("确定");
        dialog.show();
    }

    /**
     * Destroys the map view, removes this fragment by TAG and, if the host implements
     * IDialogShowModle, calls showMainModle; any exception is caught and ignored.
     */
    private void removeFragment(){

        try {
            // The map view is destroyed before the fragment is removed.
            mapView.onDestroy();

            FragmentManager mFragmentManager = getFragmentManager();
            Fragment fragmentByTag = mFragmentManager.findFragmentByTag(FencePolygonJingqueFragment.TAG);
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.remove(fragmentByTag);
            transaction.commit();
            if(activity instanceof IDialogShowModle){
                ((IDialogShowModle)activity).showMainModle();
            }

        }catch (Exception e){

        }

    }


    /**
     * Same confirmation as exitFragmentModle, but on confirmation it removes the fragment
     * immediately and returns to the polygon mode.
     */
    private void exitFragmentPloygon(){
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener listener=new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {

                removeFragmentPolygon();

            }
        };
        dialog.setListener(listener);

        dialog.setTitle("退出自定义区域");
        dialog.setContent("此操作将退出当前绘制模式");
        dialog.setButton("确定");
        dialog.show();
    }

    /**
     * Like removeFragment, except the host is told to showPolygonModle instead of the main mode.
     */
    private void removeFragmentPolygon(){

        try {
            mapView.onDestroy();

            FragmentManager mFragmentManager = getFragmentManager();
            Fragment fragmentByTag = mFragmentManager.findFragmentByTag(FencePolygonJingqueFragment.TAG);
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.remove(fragmentByTag);
            transaction.commit();
            if(activity instanceof IDialogShowModle){
                ((IDialogShowModle)activity).showPolygonModle();
            }

        }catch (Exception e){

        }

    }



}
