/*
 * Shows tracked devices on an AMap map, with a sliding device list, saved "love" address markers
 * and controls for map type, zoom and marker style. Creating the view sets the map up once and
 * sends a GET for the device list. The HTTP callback parses the JSON into arrays, computes
 * latLngBounds, draws the markers and fills the drawer list. Every redraw goes through
 * chooseMarkerStyle, which wipes the map and draws either a ClusterOverlay or one marker per
 * device after an asynchronous POI lookup, then reloads the love markers through UserInfoTask.
 * Each device marker carries an ArrayList whose first element is its DeviceBean, and marker
 * clicks, info window buttons, search and the list all read it back.
 */
package com.brivoro.cattle.ui.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.EventAddressPoi;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.http.WaitLoadingDialog;
import com.brivoro.cattle.map.acluster.ClusterClickListener;
import com.brivoro.cattle.map.acluster.ClusterItem;
import com.brivoro.cattle.map.acluster.ClusterOverlay;
import com.brivoro.cattle.map.acluster.RegionItem;
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.task.UserInfoTask;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.SearchViewActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.AdapterMapDevices;
import com.brivoro.cattle.ui.widgets.dialog.LoveAddressDialog;
import com.brivoro.cattle.ui.widgets.dialog.PopupMapMarkerDown;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the map's marker, map-click and camera listener, as the callback for the marker-style
 * popup, the love-address dialog, cluster clicks and UserInfoTask, so all of these callbacks work
 * on the same fields.
 */
public class MapFragment extends BaseToolbarFragment implements AMap.OnMarkerClickListener, AMap.OnMapClickListener,
        PopupMapMarkerDown.IMarkDown, ClusterClickListener, AMap.OnCameraChangeListener,
        LoveAddressDialog.ILoveAddressDialog, UserInfoTask.IUserInfoTask {
    public static final String DATA = "DATA";
    public static final String TAG = "[MapFragment.class]";
    private View mView;
    private boolean isFirstLocation = true;
    private LatLng curLatLng = null;
    private MapView mapView;
    private AMap aMap;
    private TextView tv_map_normal;
    private TextView tv_map_tile;
    /**
     * Device markers from marker mode, filled only by POI callbacks. The list is cleared on each
     * redraw and stays empty in cluster mode, so search and list taps find nothing then.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Payload of the most recently built device marker. Each callback assigns a new list before
     * attaching it, so earlier markers keep their own lists.
     */
    private ArrayList<Object> beans = null;
    private Marker loactionMarker = null;
    private MarkerOptions markerOption;
    private Animation animation = null;
    /**
     * Number of devices whose latitude and longitude are both not -1, recomputed by
     * getLatLngBounds and addMarkersToMap.
     */
    private int size = 0;
    /**
     * Drawer list position of the last tap that reached a located marker.
     */
    private int selectId = 0;
    private LoveAddressDialog loveAddressDialog = null;
    /**
     * Markers for saved addresses, replaced in full on each UserInfoTask success.
     */
    private ArrayList<Marker> loveMarkers = new ArrayList<>();
    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;
    private LinearLayout ll_love;
    private LinearLayout ll_marker_switch;
    private PopupMapMarkerDown popupMapMarkerDown;
    private TextView tv_marker_style_tips;
    private LinearLayout ll_scale;
    /**
     * True while the navigation vector map is the type the switcher holds; changeMapStyle(false)
     * flips it and changeMapStyle(true) only reapplies it.
     */
    private boolean isVector = true;

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment baseToolbarFragment = new MapFragment();
        return baseToolbarFragment;
    }

    /**
     * Builds no view here; onCreateView below inflates the layout itself.
     */
    @Override
    protected View initView(ViewGroup container) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private Request<String> request = null;
    /**
     * Parses the device list only for a 200 response to a request that isn't HEAD; onFailed does
     * nothing, so a failed load leaves the map empty without a message.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {


        @Override
        public void onSucceed(int what, Response<String> response) {
            Headers headers = response.getHeaders();
            int responseCode = headers.getResponseCode();
            if (responseCode == 200) {
                // HEAD 请求不会有包体的数据。
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    // The first value of the X-Result-Count header is parsed into count before the
                    // body goes to handleDeviceData.
                    List<String> count = response.getHeaders().getValues("X-Result-Count");
                    MapFragment.this.count = Integer.parseInt(count.get(0));
                    String content = response.get(); // String类型数据。
                    handleDeviceData(content);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {


        }
    };


    /**
     * Total reported by the server, kept apart from the number of parsed beans that the drawer
     * header shows.
     */
    private int count;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, routes every control to this fragment's click handling and hides
        // the marker-switch and scale rows. initData runs last because it needs ll_marker_switch
        // and the map-type buttons assigned here.
        mView = getLayoutInflater().inflate(R.layout.fragment_home_map, container, false);
        // The offline map cache directory is set before mapView.onCreate runs.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) mView.findViewById(R.id.map);
        // The MapView must receive the fragment's lifecycle; this call pairs with onResume,
        // onPause, onSaveInstanceState and onDestroy below.
        mapView.onCreate(savedInstanceState);
        tv_map_normal = (TextView) mView.findViewById(R.id.tv_map_normal);
        tv_map_normal.setOnClickListener(this);
        tv_map_tile = (TextView) mView.findViewById(R.id.tv_map_tile);
        tv_map_tile.setOnClickListener(this);
        ImageButton btn_location_mine = (ImageButton) mView.findViewById(R.id.btn_location_mine);
        //hide
        btn_location_mine.setVisibility(View.GONE);
        btn_location_mine.setOnClickListener(this);
        mView.findViewById(R.id.btn_loc).setOnClickListener(this);
        ll_marker_switch = (LinearLayout) mView.findViewById(R.id.ll_marker_switch);
        ll_marker_switch.setOnClickListener(this);
        ll_marker_switch.setVisibility(View.INVISIBLE);
        tv_marker_style_tips = (TextView) mView.findViewById(R.id.tv_marker_style_tips);
        // Cluster is the starting marker style, matching the initial value of isCluster.
        tv_marker_style_tips.setText("集群");
        mView.findViewById(R.id.ll_search).setOnClickListener(this);
        mView.findViewById(R.id.img_arrow_2).setOnClickListener(this);
        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        img_map_marker_switcher.setOnClickListener(this);
        img_map_location_switcher = (ImageView) mView.findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setOnClickListener(this);
        img_zoom_out = (ImageView) mView.findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) mView.findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);
        ll_love = (LinearLayout) mView.findViewById(R.id.ll_love);
        ll_love.setOnClickListener(this);
        ll_scale = (LinearLayout) mView.findViewById(R.id.ll_scale);
        ll_scale.setVisibility(View.INVISIBLE);
        initData();
        return mView;
    }

    /**
     * The isRegistered check keeps a second view creation from registering twice, which EventBus
     * rejects; onDestroy unregisters.
     */
    public void initData() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The popup is anchored to the marker-switch row and reports the chosen label to
        // clickStyle.
        popupMapMarkerDown = new PopupMapMarkerDown(activity, ll_marker_switch, this);
        initMap();
    }

    @Override
    protected void initToolBar() {

    }

    @Override
    protected void clickListener(View v) {
        // Dispatches the clicks wired in onCreateView by view id; ids with no case do nothing.
        switch (v.getId()) {
            case R.id.img_arrow_2:
                getActivity().finish();
                break;
            case R.id.ll_search:
                Intent intent = new Intent(activity, SearchViewActivity.class);
                intent.putExtra("MAPMARKER", true);
                startActivity(intent);
                break;
            case R.id.ll_marker_switch:
                popupMapMarkerDown.show();
                break;
            // These two buttons set the map type and restyle themselves but leave isVector and the
            // switcher icon as they are, so the switcher's next press still toggles from isVector.
            case R.id.tv_map_normal: {
                // 1为普通地图
                aMap.setMapType(1);
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
                tv_map_normal.setTextColor(getResources().getColor(R.color.white));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
                tv_map_tile.setTextColor(getResources().getColor(R.color.text_black_32));
            }
            break;
            case R.id.tv_map_tile: {
                // 2为卫星地图
                aMap.setMapType(2);
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_white);
                tv_map_normal.setTextColor(getResources().getColor(R.color.text_black_32));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_blue);
                tv_map_tile.setTextColor(getResources().getColor(R.color.white));
            }
            break;
            case R.id.btn_location_mine: {
                // The last known location may be null, and then the camera stays put.
                LeaLocation myLocation = LeaAnder.instance().leaLocation;
                if (myLocation != null) {
                    LatLng mark = new LatLng(myLocation.lat, myLocation.lng);
                    //放大
                    CameraUpdate cufact = CameraUpdateFactory.newLatLngZoom(mark, aMap.getMaxZoomLevel());
                    changeCamera(cufact);
                }
            }
            break;
            case R.id.ll_love:
                // A new dialog is created on every press and kept so onEventAddressPoi can refresh
                // it.
                loveAddressDialog = LoveAddressDialog.createDialog(activity, ll_scale).setContent(this);
                loveAddressDialog.show();
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_map_marker_switcher:
                changeMarkStyle(false);
                break;
            case R.id.img_map_location_switcher:
                setPositionStyle();
                break;
            // img_zoom_out passes true, which raises the zoom level by 2; img_zoom_in passes false
            // and lowers it by 2.
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
        }
    }

    /**
     * Ignored until the love-address dialog has been opened once; after that it refreshes the
     * dialog's list while it is showing and reloads the love markers either way.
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
    public void loveAddressItem(AddressLoveFenceBean addressLoveFenceBean) {
        // Saved addresses are WGS84 and are converted to GCJ02 first; the camera keeps its current
        // zoom and resets tilt and bearing to 0.
        double[] gcj02s = LatLngTransformUtils.Latlng84_To_Gcj02(addressLoveFenceBean.latitude, addressLoveFenceBean.longitude);
        LatLng latLng = new LatLng(gcj02s[0], gcj02s[1]);
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, aMap.getCameraPosition().zoom, 0, 0));
        changeCamera(update);
    }

    @Override
    public void loveAddressUpdate() {
        updateLoveData();
    }


    /**
     * Loads saved addresses on a thread-pool thread; the result arrives in onUserInfoSuccess or
     * onUserInfoFailed.
     */
    private void updateLoveData() {
        UserInfoTask userInfoTask = new UserInfoTask(MapFragment.this);
        userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     *获取用户地址信息；
     */
    @Override
    public void onUserInfoSuccess(ArrayList<AddressLoveFenceBean> datas) {
        // Old love markers are removed first so repeated loads, one after every redraw, don't
        // stack duplicates.
        clearLoveMarkers();
        for (AddressLoveFenceBean data : datas) {
            addLoveMarker(data);
        }
    }

    private void clearLoveMarkers() {
        for (Marker loveMarker : loveMarkers) {
            loveMarker.remove();
        }
        loveMarkers.clear();
    }

    private void addLoveMarker(AddressLoveFenceBean data) {
        double[] gcj02s = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
        LatLng AddLatLng = new LatLng(gcj02s[0], gcj02s[1]);
        //负责marker点的图标
        BitmapDescriptor familyBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_love_selected);
        MarkerOptions markerOption = new MarkerOptions().icon(familyBitmap).position(AddLatLng).draggable(false);
        Marker loveMarker = aMap.addMarker(markerOption);
        // Kept non-clickable because onMarkerClick reads getObject() as a device list, and these
        // markers carry no object.
        loveMarker.setClickable(false);
        loveMarkers.add(loveMarker);
    }

    /**
     * On failure the love markers already on the map stay as they are.
     */
    @Override
    public void onUserInfoFailed() {
    }

    /**
     * Steps the zoom by 2 from the current camera zoom and animates there; from zoom 10, true
     * gives 12 and false gives 8.
     */
    private void zoomMapStyle(boolean b) {
        float mapZoom;
        mapZoom = aMap.getCameraPosition().zoom;
        if (b) {
            mapZoom += 2;
        } else {
            mapZoom -= 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
    }

    /**
     * With isDefault true it reapplies the type held in isVector without changing it; with false
     * it toggles between navigation vector and satellite. In each branch the icon shows the type
     * the next press switches to.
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
     * Every camera move here animates, whether it comes through this method or, as in zoomMapStyle
     * and the cluster click, straight from animateCamera.
     */
    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }


    /**
     * Runs setup and the device request only while aMap is still unset, so they happen once per
     * fragment instance.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
            request();
        }
    }

    /**
     * Installs the info window adapter, turns off the built-in location button, zoom controls and
     * rotation, applies the stored map type and registers the listeners. It then puts the map-type
     * buttons in their normal state and starts loading love markers.
     */
    private void setUpMap() {
        infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
            @Override
            public void clickNavi(Marker marker) {
                // Both buttons cast the marker's payload, take its DeviceBean from index 0 and
                // pass it to the next screen, then close the info window.
                ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
                DeviceBean deviceBean = (DeviceBean) objects.get(0);
                Intent intent = new Intent(activity, NaviMapActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
                marker.hideInfoWindow();
            }

            @Override
            public void clickTracker(Marker marker) {
                ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
                DeviceBean deviceBean = (DeviceBean) objects.get(0);
                Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                // The tracker screen also receives the whole device list.
                intent.putExtra("ActionRequest-DATAS", arrays);
                startActivity(intent);
                marker.hideInfoWindow();
            }
        });
        aMap.setInfoWindowAdapter(infoWinAdapter);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.getUiSettings().setZoomControlsEnabled(false);// 设置默认缩放按钮是否显示
        aMap.getUiSettings().setRotateGesturesEnabled(false);// 禁止旋转
        aMap.getUiSettings().setScrollGesturesEnabled(true);// 设置地图是否可以手势滑动
        aMap.getUiSettings().setScaleControlsEnabled(true); //设置默认比例尺是否显示
        aMap.getUiSettings().setCompassEnabled(true);//设置指南针是否显示
        aMap.setMyLocationEnabled(false);// 设置为true表示显示定位层
        // Applies the isVector default without toggling it.
        changeMapStyle(true);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnCameraChangeListener(this);
        tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
        tv_map_normal.setTextColor(getResources().getColor(R.color.white));
        tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
        tv_map_tile.setTextColor(getResources().getColor(R.color.text_black_32));
        updateLoveData();
    }

    /**
     * Places a non-clickable marker at the user's last known location, or nothing when no location
     * is known. chooseMarkerStyle calls it after aMap.clear, which removes the previous one.
     */
    private void addLocationMarker() {
        LeaLocation myLocation = LeaAnder.instance().leaLocation;
        if (myLocation != null) { //不为空才添加；
            //设置中心点；
            LatLng latLng = new LatLng(myLocation.lat, myLocation.lng);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            markerOption = new MarkerOptions().icon(descriptor).position(latLng).draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setClickable(false);
        }
    }

    /*
     *下跳动画；
     */
    public void startJumpAnimation(final Marker marker) {
        // Does nothing for a null marker.
        if (marker != null) {
            //根据屏幕距离计算需要移动的目标点；
            final LatLng latLng = marker.getPosition();
            // The target is found in screen space: the marker's pixel position moves up 125 dp and
            // is projected back to a LatLng, so the jump height on screen is the same at any zoom.
            Point point = aMap.getProjection().toScreenLocation(latLng);
            point.y -= ScreenUtils.dp2px(activity, 125);
            LatLng target = aMap.getProjection().fromScreenLocation(point);
            //使用TranslateAnimation,填写一个需要移动的目标点；
            animation = new TranslateAnimation(target);
            // The curve rises from 0 to 0.5 and falls back to 0, so the marker travels half way to
            // the target and returns. Input 0.25 gives 0.375, 0.5 gives 0.5, 0.75 gives about
            // 0.067 and 1 gives 0.
            animation.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // 模拟重加速度的interpolator；
                    if (input <= 0.5) {
                        // First half: 0.5 minus twice the squared distance from 0.5, so input 0
                        // gives 0 and input 0.5 gives 0.5.
                        return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
                    } else {
                        // Second half: sqrt((t-0.5)(1.5-t)) is 0 at t=0.5 and 0.5 at t=1, so the
                        // result falls from 0.5 back to 0.
                        return (float) (0.5f - Math.sqrt((input - 0.5f) * (1.5f - input)));
                    }
                }
            });
            //整个移动所需要的时间；
            animation.setDuration(600);
            //setAnimation对象；
            marker.setAnimation(animation);
            //播放动画；
            marker.startAnimation();
        }
    }

    /**
     * Overlay built in cluster mode; chooseMarkerStyle destroys it when switching to marker mode.
     */
    private ClusterOverlay mClusterOverlay;

    /**
     * 集群方式添加；
     *
     * @param arrays
     */
    private void addClusterManagerToMap(ArrayList<DeviceBean> arrays) {
        // Each device with a position becomes a RegionItem holding its icon and a one-element list
        // with the bean; devices with point_location -1 are left out.
        List<ClusterItem> items = new ArrayList<ClusterItem>();
        for (int i = 0; i < arrays.size(); i++) {
            final DeviceBean bean = arrays.get(i);
            LatLng myLatLng;
            int point_location = bean.point_location;
            if (point_location == -1) { //轨迹为空
                continue;
            }
            // 0 和 3 不做坐标转换，其他类型从 WGS84 转为 GCJ02
            if (point_location == 0 || point_location == 3) {
                myLatLng = new LatLng(bean.latitude, bean.longitude);
            } else {
                double[] latLngs = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                myLatLng = new LatLng(latLngs[0], latLngs[1]);
            }
            final ArrayList<Object> beans = new ArrayList<>();
            beans.add(bean);
            // Default icon unless updated_at is non-empty and battery_voltage isn't -1; then
            // StringUtils picks the icon from those two values.
            int resId = R.drawable.icon_camal_location;
            if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
            }
            String title = "test" + i;
            RegionItem regionItem = new RegionItem(myLatLng, title);
            regionItem.icon = resId;
            regionItem.object = beans;
            items.add(regionItem);
        }
        // The cluster radius is clusterRadius in dp, converted to pixels through
        // ScreenUtils.dp2px.
        mClusterOverlay = new ClusterOverlay(aMap, items,
                ScreenUtils.dp2px(activity, clusterRadius),
                activity);
        mClusterOverlay.setOnClusterClickListener(this);
        // All cluster items are known at this point, so the first fit can run right away; it takes
        // effect only while isFirstMark is set.
        zoomFirstCamera();
    }

    /**
     * Device list from the latest request. request() replaces it with an empty list,
     * handleDeviceData appends the parsed beans and every redraw reads it.
     */
    private ArrayList<DeviceBean> arrays;

    /**
     * Counts map clears, so a lookup started before the latest clear adds no marker.
     */
    private int mapGeneration = 0;

    /**
     * The first pass counts into size the devices whose latitude and longitude are both not -1. It
     * also records in last the highest index whose point_location isn't -1; that index decides
     * which callback fits the camera.
     */
    private void addMarkersToMap(ArrayList<DeviceBean> arrays) {
        size = 0;
        int last = -1;
        for (int i = 0; i < arrays.size(); i++) {
            DeviceBean bean = arrays.get(i);
            if (bean.point_location != -1) {
                last = i;
            }
            if (bean.longitude == -1 || bean.latitude == -1) {
                continue;
            }
            size++;
        }
        // With point_location values 0, 2, 3, -1 at indexes 0 to 3, lastIndex is 2. It stays -1
        // when no device has a position, and then no callback fits the camera.
        final int lastIndex = last;
        // The generation is captured before any lookup starts, so every callback from this pass
        // compares against the same value.
        final int generation = mapGeneration;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < arrays.size(); i++) {
            final DeviceBean bean = arrays.get(i);
            int point_location = bean.point_location;
            if (point_location == -1) { //轨迹为空
                continue;
            }
            int type = bean.point_location;
            LatLng myLatLng;
            if (type == 0 || type == 3) {
                myLatLng = new LatLng(bean.latitude, bean.longitude);
            } else {
                double[] latLngs = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                myLatLng = new LatLng(latLngs[0], latLngs[1]);
            }
            builder.include(myLatLng);
            final int index = i;
            // Each device with a position gets a POI lookup on the thread pool, and its marker is
            // added only in the callback. So markers fills in over time, in completion order
            // rather than list order.
            final POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                @Override
                public void successPOI(PoiItem poiItem) {
                    if (generation != mapGeneration) {
                        return;
                    }
                    // The payload is [bean, poiItem], with the DeviceBean at index 0, which every
                    // reader in this class casts.
                    beans = new ArrayList<Object>();
                    beans.add(bean);
                    beans.add(poiItem);
                    int resId = R.drawable.icon_camal_location;
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                        resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
                    markerOption = new MarkerOptions().icon(descriptor).position(myLatLng)
                            .title("title").snippet("Snippet").draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    //生长动画；
                    startGrowAnimation(marker);
                    marker.setObject(beans);
                    markers.add(marker);
                    // The initial fit is triggered by the callback of the last located list index,
                    // not by whichever lookup finishes last.
                    if (index == lastIndex) {
                        zoomFirstCamera();
                    }
                }

                @Override
                public void failedPOI() {
                    if (generation != mapGeneration) {
                        return;
                    }
                    // Lookup failed: the same marker is added, with only [bean] as payload.
                    beans = new ArrayList<Object>();
                    beans.add(bean);
                    int resId = R.drawable.icon_camal_location;
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                        resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
                    markerOption = new MarkerOptions().icon(descriptor).position(myLatLng)
                            .title("title").snippet("Snippet").draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    //生长动画；
                    startGrowAnimation(marker);
                    marker.setObject(beans);
                    markers.add(marker);
                    //第一次自动放大；
                    if (index == lastIndex) {
                        zoomFirstCamera();
                    }
                }
            }, myLatLng, activity);
            poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lets zoomFirstCamera fit the bounds once; setPositionStyle sets it back to true to fit
     * again.
     */
    private boolean isFirstMark = true;
    /**
     * Cluster radius in dp.
     */
    private int clusterRadius = 100;

    /**
     * 视图缩放至最适合的位置；
     */

    private void zoomFirstCamera() {
        // Needs latLngBounds from getLatLngBounds; fits it with 200 pixels of padding and then
        // turns itself off until isFirstMark is set again.
        if (isFirstMark && latLngBounds != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
            changeCamera(cameraUpdate);
            isFirstMark = false;
        }
    }

    /**
     * marker在地图上生长的动画；
     *
     * @param growMarker 地图上的marker；
     */
    private void startGrowAnimation(Marker growMarker) {
        if (growMarker != null) {
            // Scales the marker from 0 to full size on both axes, linearly over 1000 ms.
            Animation animation = new ScaleAnimation(0, 1, 0, 1);
            animation.setInterpolator(new LinearInterpolator());
            //整个动画所需要的时间
            animation.setDuration(1000);
            //设置动画
            growMarker.setAnimation(animation);
            //开始动画；
            growMarker.startAnimation();
        }
    }

    private MakerWinAdapter infoWinAdapter;

    /**
     * A tap on a marker whose info window is open closes it. Otherwise a device with
     * point_location -1 just shows its window, and a located one first centres the camera on its
     * converted position. Returning true consumes the click, so the map's default handling doesn't
     * also run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
            DeviceBean deviceBean = (DeviceBean) objects.get(0);
            int point_location = deviceBean.point_location;
            if (point_location == -1) { //数据为空
                marker.showInfoWindow();
                return true;
            }
            LatLng myLatLng;
            if (point_location == 0 || point_location == 3) {
                myLatLng = new LatLng(deviceBean.latitude, deviceBean.longitude);
            } else {
                double[] latLngs = LatLngTransformUtils.Latlng84_To_Gcj02(deviceBean.latitude, deviceBean.longitude);
                myLatLng = new LatLng(latLngs[0], latLngs[1]);
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(myLatLng);
            changeCamera(cameraUpdate);
            marker.showInfoWindow();
        }
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // 隐藏所有的infoWindow
        clearSelected();
    }

    /**
     * Covers only the markers list, so cluster, love and location markers aren't touched.
     */
    private void clearSelected() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the MapView resumes and pauses with the fragment.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Unregisters from EventBus, pairing with initData, and destroys the map view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mapView.onDestroy();
    }

    @Override
    protected void initData(boolean b) {
        super.initData(b);
    }

    /**
     * Starts a fresh device list, then queues an authenticated GET with request id 0 through
     * CallServer; the result comes back through httpListener.
     */
    private void request() {
        arrays = new ArrayList<>();
        String url = HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, true);
    }

    /**
     * Parses each array element with JSONUtils.getAnimalDevice and skips nulls. It then computes
     * bounds, redraws and fills the drawer in that order; the bounds come first because
     * zoomFirstCamera reads them during the redraw. Any exception in these steps shows a
     * load-failure toast and skips the steps still left.
     */
    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean bean = JSONUtils.getAnimalDevice(jsonObject);
                if (bean != null) {
                    arrays.add(bean);
                }
            }
            getLatLngBounds();
            chooseMarkerStyle(arrays);
            createListDevices(arrays);
        } catch (Exception e) {
            e.printStackTrace();
            toastError("设备数据加载失败");
        }
    }

    /**
     * Frame for the first camera fit, set by getLatLngBounds.
     */
    private LatLngBounds latLngBounds = null;

    /**
     * Includes every device except those with latitude exactly 200 or 0 or with point_location -1,
     * converting positions as the markers do. A device at latitude 200 can therefore get a marker
     * and still be outside this frame.
     */
    private void getLatLngBounds() {
        size = 0;
        for (int i = 0; i < arrays.size(); i++) {
            DeviceBean bean = arrays.get(i);
            if (bean.longitude == -1 || bean.latitude == -1) {
                continue;
            }
            size++;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < arrays.size(); i++) {
            DeviceBean bean = arrays.get(i);
            int point_location = bean.point_location;
            double latitude = bean.latitude;
            if (latitude == 200 || latitude == 0 || point_location == -1) { //轨迹为空
                continue;
            }
            LatLng myLatLng;
            if (point_location == 0 || point_location == 3) {
                myLatLng = new LatLng(bean.latitude, bean.longitude);
            } else {
                double[] latLngs = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                myLatLng = new LatLng(latLngs[0], latLngs[1]);
            }
            if (latitude != 200 && latitude != 0) {
                builder.include(myLatLng);
            }
        }
        latLngBounds = builder.build();
    }

    /**
     * True for clustered display, starting true to match the label set in onCreateView.
     */
    private boolean isCluster = true;

    /**
     * Search needs individual markers, which exist only in marker mode and only after their POI
     * callbacks run. From cluster mode it switches modes, shows a loading dialog and searches
     * after a fixed 3000 ms; a lookup not finished by then isn't in markers, and that search finds
     * nothing.
     */
    public void makerSearch(final String id) {
        if (isCluster) {
            isCluster = false;
            chooseMarkerStyle(arrays);
            tv_marker_style_tips.setText("标记");
            final Handler handler = new Handler();
            final WaitLoadingDialog waitLoadingDialog = new WaitLoadingDialog(activity, "加载中...");
            waitLoadingDialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchLock(id);
                    waitLoadingDialog.dismiss();
                }
            }, 3000);
        } else {
            searchLock(id);
        }

    }

    /**
     * Scans markers for the first payload whose DeviceBean id equals id. An unusable position
     * shows a toast; otherwise the info window opens and the camera moves to the device at zoom
     * 13. No match does nothing, and id must not be null because equals is called on it.
     */
    public void searchLock(String id) {
        String myId = id;
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).getObject() instanceof ArrayList) {
                Marker marker = markers.get(i);
                ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
                DeviceBean myBean = (DeviceBean) objects.get(0);
                String myId_ = myBean.id;
                if (myId.equals(myId_)) {
                    if (myBean.longitude == -1 || myBean.latitude == -1) {
                        toastError(String.format("%s号设备已经进入盲区无法导航", myBean.mark));
                        return;
                    }
                    // The int cast truncates toward zero, so any value from 200.0 up to below 201,
                    // or strictly between -1 and 1, counts as no fix; 0.6 becomes 0, for example.
                    if ((int)myBean.latitude == 200 || (int)myBean.longitude == 200
                            || (int)myBean.latitude == 0 || (int)myBean.longitude == 0) {
                        toastError(String.format("%s号设备已经进入盲区无法导航", myBean.mark));
                        return;
                    }
                    marker.showInfoWindow();
                    int point_location = myBean.point_location;
                    LatLng myLatLng;
                    if (point_location == 0 || point_location == 3) {
                        myLatLng = new LatLng(myBean.latitude, myBean.longitude);
                    } else {
                        double[] latLngs = LatLngTransformUtils.Latlng84_To_Gcj02(myBean.latitude, myBean.longitude);
                        myLatLng = new LatLng(latLngs[0], latLngs[1]);
                    }
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myLatLng, 13, 0, 0)));
                    return;
                }
            }
        }
    }


    private SlidingDrawer drawer_view;
    private ListView list_view;
    private TextView tv_header_count;

    /**
     * Looks up the drawer views again on every load and sets a new adapter, so the list shows the
     * latest arrays. The header counts parsed beans, which can differ from count.
     */
    private void createListDevices(ArrayList<DeviceBean> arrays) {
        drawer_view = (SlidingDrawer) mView.findViewById(R.id.drawer_view);
        tv_header_count = (TextView) mView.findViewById(R.id.tv_header_count);
        list_view = (ListView) mView.findViewById(R.id.list_view);
        tv_header_count.setText("共" + arrays.size() + " 台" + "设备");
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Finds the tapped bean's marker by id in the same way as searchLock and also stores
            // the position in selectId. The drawer closes on a match, on a failed position check
            // and after each marker that doesn't match, so it stays open only when markers is
            // empty, as in cluster mode.
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                DeviceBean bean = (DeviceBean) parent.getItemAtPosition(position);
                String myId = bean.id;
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).getObject() instanceof ArrayList) {
                        Marker marker = markers.get(i);
                        ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
                        DeviceBean myBean = (DeviceBean) objects.get(0);
                        String myId_ = myBean.id;
                        if (myId.equals(myId_)) {
                            if (myBean.longitude == -1 || myBean.latitude == -1) {
                                toastError(String.format("%s号设备已经进入盲区无法导航", myBean.mark));
                                drawer_view.close();
                                return;
                            }
                            if ((int)myBean.latitude == 200 || (int)myBean.longitude == 200
                                    || (int)myBean.latitude == 0 || (int)myBean.longitude == 0) {
                                toastError(String.format("%s号设备已经进入盲区无法导航", myBean.mark));
                                drawer_view.close();
                                return;
                            }
                            marker.showInfoWindow();
                            int point_location = myBean.point_location;
                            LatLng myLatLng;
                            if (point_location == 0 || point_location == 3) {
                                myLatLng = new LatLng(myBean.latitude, myBean.longitude);
                            } else {
                                double[] latLngs = LatLngTransformUtils.Latlng84_To_Gcj02(myBean.latitude, myBean.longitude);
                                myLatLng = new LatLng(latLngs[0], latLngs[1]);
                            }
                            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myLatLng, 13, 0, 0)));
                            selectId = position;
                            drawer_view.close();

                            return;
                        }
                        drawer_view.close();
                    }
                }
            }
        });
        AdapterMapDevices mapDevices = new AdapterMapDevices(activity, arrays);
        list_view.setAdapter(mapDevices);
    }

    /**
     * Builds a 256 by 256 URL tile source. Each tile request picks one of three numbered hosts at
     * random and formats x, y and z into the template; a malformed URL is logged and null is
     * returned.
     */
    private void addGoogle() {
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                URL url = null;
                try {
                    Random random = new Random();
                    String s = "http://mt" + random.nextInt(3) +
                            ".google.cn/vt/lyrs=s@729&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d&s=Galil";
                    url = new URL(String.format(s, x, y, z));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return url;
            }
        };
        // Tiles are cached in memory and on disk under a fixed directory, with 100000 as each
        // cache size.
        aMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider)
                .diskCacheEnabled(true)
                .diskCacheDir("/storage/emulated/0/demo/cache")
                .diskCacheSize(100000)
                .memoryCacheEnabled(true)
                .memCacheSize(100000));
    }

    /**
     * aMap.clear removes every marker and overlay, including the location and love markers, so the
     * location marker is added again here and the love markers are reloaded at the end. The
     * generation bump makes callbacks from earlier marker passes drop their results.
     */
    private void chooseMarkerStyle(ArrayList<DeviceBean> arrays) {
        markers.clear();
        aMap.clear();
        mapGeneration++;
        addLocationMarker();
        if (isCluster) {
            addClusterManagerToMap(arrays);
            img_map_marker_switcher.setImageResource(R.drawable.icon_mark_remark);
        } else {
            // Leaving cluster mode destroys the overlay and registers this fragment again as the
            // marker and map click listener.
            if (mClusterOverlay != null) {
                mClusterOverlay.onDestroy();
            }
            aMap.setOnMarkerClickListener(MapFragment.this);
            aMap.setOnMapClickListener(MapFragment.this);
            addMarkersToMap(arrays);
            img_map_marker_switcher.setImageResource(R.drawable.icon_mark_together);
        }
        updateLoveData();
    }

    /**
     * Only a cluster of more than one item zooms, fitting the camera to all its item positions
     * with no padding; tapping a single item does nothing here.
     */
    @Override
    public void onClick(Marker marker, List<ClusterItem> clusterItems) {
        if (clusterItems.size() > 1) {//判断是否是聚合点
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (ClusterItem clusterItem : clusterItems) {
                builder.include(clusterItem.getPosition());
            }
            LatLngBounds latLngBounds = builder.build();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        }
    }

    /**
     * Takes the label chosen in the marker-style popup; other labels are ignored.
     */
    @Override
    public void clickStyle(String item) {
        switch (item) {
            case "集群":
                isCluster = true;
                chooseMarkerStyle(arrays);
                tv_marker_style_tips.setText("集群");
                break;
            case "标记":
                isCluster = false;
                chooseMarkerStyle(arrays);
                tv_marker_style_tips.setText("标记");
                break;
        }
    }

    /**
     * With b false it toggles isCluster and redraws; with b true both branches redraw in the
     * current mode.
     */
    private void changeMarkStyle(boolean b) {
        if (b) {
            if (isCluster) {
                chooseMarkerStyle(arrays);
            } else {
                chooseMarkerStyle(arrays);
            }
        } else {
            if (isCluster) {
                isCluster = false;
                chooseMarkerStyle(arrays);
            } else {
                isCluster = true;
                chooseMarkerStyle(arrays);
            }
        }
    }

    /**
     * What the location switcher currently shows: true for the devices' frame, false for the
     * user's position.
     */
    private boolean isDevice = true;

    /**
     * Toggles between centring on the user's last location at zoom 14, skipped when no location is
     * known, and framing all devices again by setting isFirstMark before zoomFirstCamera.
     */
    private void setPositionStyle() {
        if (isDevice) {
            isDevice = false;
            img_map_location_switcher.setImageResource(R.drawable.icon_loaction_map_person);
            LeaLocation myLocation = LeaAnder.instance().leaLocation;
            if (myLocation != null) {
                LatLng mark = new LatLng(myLocation.lat, myLocation.lng);
                CameraUpdate cufact = CameraUpdateFactory.newCameraPosition(new CameraPosition(mark, 14, 0, 0));
                changeCamera(cufact);
            }
        } else {
            isDevice = true;
            img_map_location_switcher.setImageResource(R.drawable.icon_loaction_map_device);
            isFirstMark = true;
            zoomFirstCamera();
        }
    }

    /**
     * Camera callbacks are registered in setUpMap but take no action.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
    }



}
