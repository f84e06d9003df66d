/*
 * Shows one device's recorded GPS track on an AMap map, one calendar day at a time, with optional
 * animated playback. initData reads the DeviceBean passed in the intent, sets up the map, then
 * requests that device's GPS records and the device list. handleData splits the GPS records into
 * per-day groups in arrayLists and draws the first group through addTraker, which clears the map,
 * redraws markers and an arrowed polyline, and fits the camera unless it is redrawing after
 * playback. The play button toggles isPlay and either starts startMove on curDatas or redraws that
 * list. The time and device pickers switch to another day group or reload another device's track,
 * and every lifecycle callback is forwarded to the MapView.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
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
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.NavigateArrowOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.bigkoo.pickerview.OptionsPickerView;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.GPSBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.elbelix.library.StatusBarUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every group list is drawn from its last element to its first: addMarkers, addDirectionLine and
 * startMove all walk it that way, so the last element is the start of the track and element 0 is
 * its end.
 */
public class TrackerNewMapActivity extends BaseActivity implements ToolBarClick {
    public static final String TAG = "[TrackerNewMapActivity.class]";
    public static final String DATA = "DATA";
    private MapView mapView;
    /**
     * Map controller taken from mapView in initMap; every drawing and camera method here needs
     * initMap to have run first.
     */
    private AMap aMap;
    private ImageView img_map_orign_switcher, img_map_marker_switcher, img_map_location_switcher;
    private TextView tv_map_normal;
    private TextView tv_map_tile;
    /**
     * True while startMove playback is on; playTracker flips it, and addTraker sets it back to
     * false unless called with isForcePlay.
     */
    private boolean isPlay = false;
    /**
     * Tracks which of the two types img_map_orign_switcher toggles between is active: true means
     * type 4, false means the satellite type.
     */
    private boolean isVector = true;
    /**
     * The group most recently drawn by addTraker; both starting playback and the stop-playback
     * redraw read it.
     */
    private ArrayList<GPSBean> curDatas = new ArrayList<>();
    private ImageView img_tracker_play;
    private ImageView img_zoom_in;
    private ImageView img_zoom_out;
    /**
     * Current playback marker; startMove stops the previous one before it builds a new one.
     */
    private SmoothMoveMarker smoothMarker = null;
    /**
     * Marker icons used by CustomMoveListener; addMarkers loads its own local copies of the same
     * drawables.
     */
    private final BitmapDescriptor descriptor_ = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_navi_point_red);
    private final BitmapDescriptor descriptor_star = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_navi_marker_red_star);
    private final BitmapDescriptor descriptor_end = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_navi_marker_red_end);
    private TextView tv_time;
    private TextView tv_device;
    /**
     * Every record parsed from the latest GPS response, across all days, in processing order;
     * request clears it before each load.
     */
    private ArrayList<GPSBean> arraysGPS = new ArrayList<>();
    /**
     * Overwritten by both HTTP listeners with the first X-Result-Count header value of their
     * response.
     */
    private int count;
    /**
     * Date label of the day group that handleData is currently filling; each later record is
     * compared against it.
     */
    private String date;

    /**
     * Builds the content view and wires the click handlers. MapsInitializer.sdcardDir is set
     * before the MapView is looked up and created, so the offline map directory is already in
     * place when the map starts. mapView.onCreate must receive the saved-state bundle that
     * onSaveInstanceState writes further down.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_map_tracker_dialog);
        setToolBar();
        //离线地图存储地址
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);

        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        tv_map_normal = (TextView) findViewById(R.id.tv_map_normal);
        tv_map_normal.setOnClickListener(this);
        tv_map_tile = (TextView) findViewById(R.id.tv_map_tile);
        tv_map_tile.setOnClickListener(this);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_device = (TextView) findViewById(R.id.tv_device);
        findViewById(R.id.ll_time).setOnClickListener(this);
        findViewById(R.id.ll_device).setOnClickListener(this);
        img_map_orign_switcher = (ImageView) findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);
        img_map_marker_switcher = (ImageView) findViewById(R.id.img_map_marker_switcher);
        // The marker and location switchers are hidden on this screen, and the playback button is
        // shown instead.
        img_map_marker_switcher.setVisibility(View.GONE);
        img_map_location_switcher = (ImageView) findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);
        img_zoom_out = (ImageView) findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);
        img_tracker_play = (ImageView) findViewById(R.id.img_tracker_play);
        img_tracker_play.setVisibility(View.VISIBLE);
        img_tracker_play.setOnClickListener(this);
    }

    /**
     * Shows a back arrow with an empty title, routes toolbar taps to this activity and colors the
     * status bar; initData replaces the title with the device mark afterwards.
     */
    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    /**
     * Needs a DeviceBean under the extra key "ActionRequest-DATA", because curBean is dereferenced
     * at once. initMap runs before request and getDeviceList, since their responses draw on aMap
     * and fill the pickers.
     */
    @Override
    protected void initData() {
        curBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
        // A mark of 0 or -1 puts the default_value string in the title instead of the number;
        // showDeviceDialog labels devices by the same rule.
        if (curBean.mark == 0 || curBean.mark == -1) {
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), activity.getResources().getString(R.string.default_value),
                    "", null, visible, visible, invisible, gone);
        } else {
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), curBean.mark + "",
                    "", null, visible, visible, invisible, gone);
        }
        initMap();
        request(curBean.id);
        getDeviceList();
    }


    /**
     * Dispatches every registered click. The normal and satellite text buttons set the map type
     * directly and swap the blue and white segment backgrounds, so only one side looks selected.
     */
    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.tv_map_normal:
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
                tv_map_normal.setTextColor(getResources().getColor(R.color.white));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
                tv_map_tile.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.tv_map_tile:
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_white);
                tv_map_normal.setTextColor(getResources().getColor(R.color.black));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_blue);
                tv_map_tile.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.ll_time:
                showTimeDialog();
                break;
            case R.id.ll_device:
                showDeviceDialog();
                break;
            // Passing false makes changeMapStyle toggle between the two types instead of
            // reapplying the current one.
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_tracker_play:
                playTracker();
                break;
            // zoomMapStyle(true) raises the zoom level and zoomMapStyle(false) lowers it, each by
            // 2.
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles playback. Stopping redraws curDatas with isForcePlay true, which removes the moving
     * marker along with the rest of the map but leaves the camera where it is. Starting animates
     * the same list through startMove. The button icon is swapped to match the new state.
     */
    private void playTracker() {
        if (isPlay) {
            isPlay = false;
            img_tracker_play.setImageResource(R.drawable.icon_map_tracker_stop);
            addTraker(curDatas, true);
        } else {
            isPlay = true;
            img_tracker_play.setImageResource(R.drawable.icon_map_tracker_start);
            startMove(curDatas);
        }
    }

    /**
     * Steps the zoom level by 2 from the current camera position, with animation. For example, a
     * zoom of 12 becomes 14 when isOut is true and 10 when it is false.
     */
    private void zoomMapStyle(boolean isOut) {
        float zoom = aMap.getCameraPosition().zoom;
        if (isOut) {
            zoom += 2;
        } else {
            zoom -= 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * With isDefault true, the current isVector choice is applied without changing it, as setUpMap
     * does on first show. With false, isVector is flipped and the other type is applied. The
     * switcher gets icon_map_tiled while type 4 is active and icon_map_vector while satellite is
     * active.
     */
    private void changeMapStyle(boolean isDefault) {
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
     * 设备选择
     */
    private void showDeviceDialog() {
        // Builds one label per arraysDevice entry in the same order, so a picker index maps
        // straight to arraysDevice; the list stays empty until the device list response has been
        // handled.
        List<String> remarkers = new ArrayList<>();
        for (DeviceBean deviceBean : arraysDevice) {
            if (deviceBean.mark == 0 || deviceBean.mark == -1) {
                remarkers.add(activity.getResources().getString(R.string.default_value));
            } else {
                remarkers.add(deviceBean.mark + "");
            }
        }
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(activity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Rejects an index outside the current list, which can differ from the one the
                // labels were built from if arraysDevice was refilled while the picker was open.
                if (options1 < 0 || options1 >= arraysDevice.size()) {
                    return;
                }
                DeviceBean deviceBean = arraysDevice.get(options1);
                if (deviceBean.mark == 0 || deviceBean.mark == -1) {
                    tv_device.setText(activity.getResources().getString(R.string.default_value));
                } else {
                    tv_device.setText(deviceBean.mark + "");
                }
                // Reloads the GPS track for the chosen device; handleData then rebuilds the day
                // groups and draws the first one.
                request(deviceBean.id);
            }
        })
                .setSubCalSize(20)
                .setSubmitColor(activity.getResources().getColor(R.color.yellow_status))//确定按钮文字颜色
                .setCancelColor(activity.getResources().getColor(R.color.yellow_status))//取消按钮文字颜色
                .setTextColorCenter(activity.getResources().getColor(R.color.black))//设置选中文本的颜色值
                .setOutSideCancelable(true)//点击外部dismiss default true
                .setCyclic(false, false, false)//循环与否
                .setContentTextSize(20)
                .setLineSpacingMultiplier(2.6f)
                .setSelectOptions(0, 0, 0)  //设置默认选中项
                .build();
        pvOptions.setPicker(remarkers);//一级选择器
        pvOptions.show();
    }

    /**
     * 时间选择
     */
    private void showTimeDialog() {
        // One label per day group, taken from that group's first record; handleData never adds an
        // empty group, so get(0) always finds a record.
        List<String> remarkers = new ArrayList<>();
        for (ArrayList<GPSBean> gpsBean : arrayLists) {
            String time = DateUtils.utc2ZoomTimeYearDate(gpsBean.get(0).timestamp);
            remarkers.add(time);
        }
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(activity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // The listener reads arrayLists at the moment of choice, and handleData replaces
                // that list on every load, so this bounds check keeps a stale index from reading
                // past the end.
                if (options1 < 0 || options1 >= arrayLists.size()) {
                    return;
                }
                ArrayList<GPSBean> gpsBeans = arrayLists.get(options1);
                GPSBean gpsBean = gpsBeans.get(0);
                String time = DateUtils.utc2ZoomTimeYearDate(gpsBean.timestamp);
                String week = DateUtils.getTimeWeek(gpsBean.timestamp);
                tv_time.setText(time + "   " + week);
                // Passing false resets the playback state and fits the camera to the chosen day.
                addTraker(gpsBeans, false);
            }
        })
                .setSubCalSize(20)
                .setSubmitColor(activity.getResources().getColor(R.color.yellow_status))//确定按钮文字颜色
                .setCancelColor(activity.getResources().getColor(R.color.yellow_status))//取消按钮文字颜色
                .setTextColorCenter(activity.getResources().getColor(R.color.black))//设置选中文本的颜色值
                .setOutSideCancelable(true)//点击外部dismiss default true
                .setCyclic(false, false, false)//循环与否
                .setContentTextSize(20)
                .setLineSpacingMultiplier(2.6f)
                .setSelectOptions(0, 0, 0)  //设置默认选中项
                .build();
        pvOptions.setPicker(remarkers);//一级选择器
        pvOptions.show();
    }

    /**
     * Caps the zoom after a bounds fit. After 100 ms, on a Handler bound to the calling thread, it
     * reads the camera. At zoom 14 or more it moves to the same target at zoom 14 with no tilt or
     * bearing. A fit to tightly clustered points that ends at zoom 18 is pulled back to 14, while
     * a zoom of 12 is left alone.
     */
    private void zoomSelect() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LatLng latLng = aMap.getCameraPosition().target;
                float curZoom = aMap.getCameraPosition().zoom;
                if (!(curZoom < 14)) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                            latLng, 14, 0, 0
                    ));
                    changeCamera(cameraUpdate);
                }
            }
        }, 100);
    }

    /**
     * Moves the camera at once, without animation, unlike zoomMapStyle.
     */
    private void changeCamera(CameraUpdate update) {
        aMap.moveCamera(update);
    }

    /**
     * Fetches the map only on the first call; later calls keep the existing aMap and its settings.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * Turns off location display, rotation gestures and the built-in zoom buttons, and keeps
     * panning, the scale bar and the compass. It applies the starting map type through
     * changeMapStyle(true) and marks the normal segment as selected.
     */
    private void setUpMap() {
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.getUiSettings().setCompassEnabled(true);
        changeMapStyle(true);
        tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
        tv_map_normal.setTextColor(getResources().getColor(R.color.white));
        tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
        tv_map_tile.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * The toolbar's back arrow closes the screen.
     */
    @Override
    public void leftImgClick() {
        finish();
    }

    /**
     * The right-side toolbar actions do nothing on this screen.
     */
    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }

    /**
     * Each lifecycle callback here forwards to the matching MapView method after the superclass
     * call, so the map follows the activity state.
     */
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

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Releases the MapView's map resources together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    /**
     * Redraws one track. The map is cleared first, so markers, lines and any playback marker from
     * an earlier draw disappear, and datas becomes curDatas for playback. Records whose latitude
     * or longitude is 0 or 200 are left out of the bounds. Records with point_location 0 or 3 are
     * used as they are, and the others go through Latlng84_To_Gcj02; every drawing method here
     * applies the same rule. isForcePlay true leaves both isPlay and the camera unchanged.
     */
    private void addTraker(ArrayList<GPSBean> datas, boolean isForcePlay) {
        if (!isForcePlay) isPlay = false;
        aMap.clear();
        this.curDatas = datas;
        //画marker
        addMarkers(datas);
        addDirectionLine(datas);
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (GPSBean data : datas) {
            if (data.latitude == 0d || data.latitude == 200) {
                continue;
            }
            if (data.longitude == 0d || data.longitude == 200) {
                continue;
            }
            LatLng latLng;
            if (data.point_location == 0 || data.point_location == 3) {
                latLng = new LatLng(data.latitude, data.longitude);
            } else {
                // The returned array holds latitude at index 0 and longitude at index 1, matching
                // the LatLng constructor order.
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }
            builder.include(latLng);
        }
        LatLngBounds latLngBounds = builder.build();
        // The record at index size/2 decides whether the camera moves. For 7 records, index 3 is
        // checked, and if its latitude or longitude is 0 or 200 the method returns with the camera
        // unchanged.
        if (datas.size() > 0) {
            int p = datas.size() / 2;
            GPSBean data = datas.get(p);
            if (data.latitude == 0d || data.latitude == 200) {
                return;
            }
            if (data.longitude == 0d || data.longitude == 200) {
                return;
            }
            LatLng latLng;
            if (data.point_location == 0 || data.point_location == 3) {
                latLng = new LatLng(data.latitude, data.longitude);
            } else {
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }

            // Only a fresh selection fits the camera: the bounds are applied with no padding, then
            // zoomSelect caps the zoom at 14.
            if (!isForcePlay) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
                changeCamera(cameraUpdate);
                zoomSelect();
            }
        }
    }

    /**
     * Draws datas in list order as one navigation arrow 6 wide in blue_tracker. It skips records
     * with 0 or 200 coordinates and converts each point by point_location, as addTraker does.
     */
    private void addLines(ArrayList<GPSBean> datas) {
        NavigateArrowOptions navigateArrowOptions = new NavigateArrowOptions();
        navigateArrowOptions.width(6);
        navigateArrowOptions.topColor(activity.getResources().getColor(R.color.blue_tracker));
        for (GPSBean data : datas) {
            if (data.latitude == 0d || data.latitude == 200) {
                continue;
            }
            if (data.longitude == 0d || data.longitude == 200) {
                continue;
            }
            LatLng latLng;
            if (data.point_location == 0 || data.point_location == 3) {
                latLng = new LatLng(data.latitude, data.longitude);
            } else {
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }
            navigateArrowOptions.add(latLng);
        }
        aMap.addNavigateArrow(navigateArrowOptions);
    }

    /**
     * Follows the same path as addLines but uses the blue_tracker_alphat color.
     */
    private void addLightLines(ArrayList<GPSBean> datas) {
        NavigateArrowOptions navigateArrowOptions = new NavigateArrowOptions();
        navigateArrowOptions.width(6);
        navigateArrowOptions.topColor(activity.getResources().getColor(R.color.blue_tracker_alphat));
        for (GPSBean data : datas) {
            if (data.latitude == 0d || data.latitude == 200) {
                continue;
            }
            if (data.longitude == 0d || data.longitude == 200) {
                continue;
            }
            LatLng latLng;
            if (data.point_location == 0 || data.point_location == 3) {
                latLng = new LatLng(data.latitude, data.longitude);
            } else {
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }
            navigateArrowOptions.add(latLng);
        }
        aMap.addNavigateArrow(navigateArrowOptions);
    }

    /**
     * Animates a SmoothMoveMarker along the valid points of datas. The points are collected from
     * the last element to the first, so the run goes from the start marker toward the end marker.
     * When no point is valid, the method returns after stopping the old marker, and nothing moves.
     */
    public synchronized void startMove(ArrayList<GPSBean> datas) {
        if (null != smoothMarker) {
            smoothMarker.stopMove();
        }
        ArrayList<LatLng> points = new ArrayList<>();
        for (int i = datas.size() - 1; i >= 0; i--) {
            GPSBean gps = datas.get(i);
            if (gps.latitude == 0d || gps.latitude == 200) {
                continue;
            }
            if (gps.longitude == 0d || gps.longitude == 200) {
                continue;
            }
            LatLng latLng;
            if (gps.point_location == 0 || gps.point_location == 3) {
                latLng = new LatLng(gps.latitude, gps.longitude);
            } else {
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(gps.latitude, gps.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }
            points.add(latLng);
        }
        if (points.size() > 0) {
            smoothMarker = new SmoothMoveMarker(aMap);
        } else {
            return;
        }

        smoothMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.icon_move_arrow));
        // The first collected point is the reference for calShortestDistancePoint. That call
        // returns an index and a point; the point at that index is replaced by drivePoint, and
        // only the points from that index onward are played.
        LatLng drivePoint = points.get(0);
        Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(points, drivePoint);
        points.set(pair.first, drivePoint);
        List<LatLng> subList = points.subList(pair.first, points.size());
        smoothMarker.setPoints(subList);
        // The total duration is the number of valid points, counted before the sublist is taken,
        // so 30 valid points give a value of 30 for the whole run.
        int count = points.size();
        smoothMarker.setTotalDuration(count);
        smoothMarker.startSmoothMove();
    }

    /**
     * Draws a single arrow segment from start to end; CustomMoveListener calls it to extend the
     * trail one step at a time.
     */
    private void addDirectionLines(LatLng start, LatLng end) {
        NavigateArrowOptions navigateArrowOptions = new NavigateArrowOptions();
        navigateArrowOptions.width(6);
        navigateArrowOptions.topColor(activity.getResources().getColor(R.color.blue_tracker));
        navigateArrowOptions.add(start);
        navigateArrowOptions.add(end);
        aMap.addNavigateArrow(navigateArrowOptions);
    }

    /**
     * Draws the whole day as one textured polyline 20 wide. Its points are collected from the last
     * record to the first, so the arrows run from the start marker toward the end marker.
     */
    private void addDirectionLine(ArrayList<GPSBean> datas) {
        List<LatLng> points = new ArrayList<>();
        for (int i = datas.size() - 1; i >= 0; i--) {
            GPSBean data = datas.get(i);
            if (data.latitude == 0d || data.latitude == 200) {
                continue;
            }
            if (data.longitude == 0d || data.longitude == 200) {
                continue;
            }
            LatLng latLng;
            if (data.point_location == 0 || data.point_location == 3) {
                latLng = new LatLng(data.latitude, data.longitude);
            } else {
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude, data.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }
            points.add(latLng);
        }
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_road_red_arrow);
        // Adds one arrow texture and one texture index per segment between records: 5 records give
        // 4 textures with indices 0 to 3. A single record draws no line.
        if (datas.size() > 1) {
            List<BitmapDescriptor> textureList = new ArrayList<>();
            for (int i = 0; i < datas.size() - 1; i++) {
                textureList.add(bitmapDescriptor);
            }
            List<Integer> textureIndexs = new ArrayList<>();
            for (int i = 0; i < datas.size() - 1; i++) {
                textureIndexs.add(i);
            }
            PolylineOptions ooPolyline = new PolylineOptions();
            ooPolyline.width(20);
            ooPolyline.setPoints(points);
            ooPolyline.setCustomTextureList(textureList);
            ooPolyline.setCustomTextureIndex(textureIndexs);
            aMap.addPolyline(ooPolyline);
        }
    }

    /**
     * Adds a marker for each valid record. Element size-1 gets the start icon titled 起点, element 0
     * gets the end icon titled 终点, and the rest get a small centered point; with one record, only
     * the end marker is placed. The icon is chosen by index before the coordinate check, so a
     * first or last record with 0 or 200 coordinates loses that start or end marker rather than
     * passing it to another record.
     */
    private void addMarkers(ArrayList<GPSBean> datas) {
        BitmapDescriptor descriptor_ = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_navi_point_red);
        BitmapDescriptor descriptor_star = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_navi_marker_red_star);
        BitmapDescriptor descriptor_end = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_navi_marker_red_end);
        for (int i = datas.size() - 1; i >= 0; i--) {
            MarkerOptions markerOption = null;
            if (i == 0) {
                markerOption = new MarkerOptions().
                        icon(descriptor_end).
                        draggable(false);
                markerOption.title("终点");
            } else {
                if (i == datas.size() - 1) {
                    markerOption = new MarkerOptions().
                            icon(descriptor_star).
                            draggable(false);
                    markerOption.title("起点");
                } else {
                    markerOption = new MarkerOptions().
                            icon(descriptor_).
                            anchor(0.5f, 0.5f).
                            draggable(false);
                }
            }

            GPSBean gps = datas.get(i);

            if (gps.latitude == 0d || gps.latitude == 200) {
                continue;
            }
            if (gps.longitude == 0d || gps.longitude == 200) {
                continue;
            }
            LatLng latLng;
            if (gps.point_location == 0 || gps.point_location == 3) {
                latLng = new LatLng(gps.latitude, gps.longitude);
            } else {
                double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(gps.latitude, gps.longitude);
                latLng = new LatLng(ll[0], ll[1]);
            }

            if (null != markerOption) {
                markerOption.position(latLng);
                aMap.addMarker(markerOption);
            }
        }
    }


    /**
     * Move listener that builds the trail step by step. Each move callback places a marker at
     * points[index], with the start icon at 0, the end icon at the last index and a point icon
     * otherwise. It links the marker to the previous point with addDirectionLines and then
     * advances index. Each callback needs index below points.size(), so one instance supports at
     * most points.size() calls.
     */
    public class CustomMoveListener implements SmoothMoveMarker.MoveListener {

        public ArrayList<LatLng> points = null;
        private int index = 0;

        public CustomMoveListener(ArrayList<LatLng> points) {
            this.points = points;
            index = 0;
        }

        @Override
        public void move(double v) {
            MarkerOptions markerOption;
            if (index == 0) {
                markerOption = new MarkerOptions().
                        icon(descriptor_star).
                        draggable(false);
                markerOption.title("起点");
            } else if (index == points.size() - 1) {
                markerOption = new MarkerOptions().
                        icon(descriptor_end).
                        draggable(false);
                markerOption.title("终点");
            } else {
                markerOption = new MarkerOptions().
                        icon(descriptor_).
                        anchor(0.5f, 0.5f).
                        draggable(false);
            }
            if (null != markerOption) {
                markerOption.position(points.get(index));
                aMap.addMarker(markerOption);
                if (index > 0) {
                    addDirectionLines(points.get(index - 1), points.get(index));
                }
            }
            index++;
        }
    }

    /**
     * Starts the GET for a device's GPS records, with the app token and a timestamp sort header.
     * arraysGPS is cleared at once, while arrayLists and the map keep the old track until the
     * response is handled.
     */
    private void request(String id) {
        arraysGPS.clear();
        String url = HttpServer.GPSList(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, true, true);
    }

    /**
     * Handles the GPS list response. A 200 to a non-HEAD request reads X-Result-Count as an
     * integer into count and parses the body. Any other code, or a failed request, shows the same
     * 数据获取失败 toast.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) { // 200代表执行成功。
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                String jsonSTr = response.get();
                JSON.j().baseparse(jsonSTr).optString("message");
                toastError("数据获取失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("数据获取失败");
        }
    };

    /**
     * Day groups built by handleData, each a non-empty run of consecutive records with the same
     * date label; the time picker indexes into this list.
     */
    private ArrayList<ArrayList<GPSBean>> arrayLists = new ArrayList<>();
    /**
     * Tells handleData that the next record opens the first group; it is reset at the start of
     * every parse.
     */
    private boolean isFirstDate = true;
    /**
     * Device passed in the intent; its id drives the first GPS request.
     */
    private DeviceBean curBean;

    /**
     * Parses the GPS JSON array from its last element to its first and groups the records into
     * arrayLists. A new group starts whenever a record's date label differs from the current
     * group's, so only consecutive dates merge: labels A, A, B, A give groups [A, A], [B], [A].
     * tv_time shows the date and weekday of the first record processed, and the first group is
     * drawn with the camera fitted.
     */
    private void handleData(String data) {
        isFirstDate = true;
        arrayLists = new ArrayList<>();
        ArrayList<GPSBean> gpsBeens = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                GPSBean gpsInfo = new GPSBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.optString("id");
                gpsInfo.id = id;
                String device_id = jsonObject.optString("device_id");
                gpsInfo.device_id = device_id;
                String company_id = jsonObject.optString("company_id");
                gpsInfo.company_id = company_id;
                String company_name = jsonObject.optString("company_name");
                gpsInfo.company_name = company_name;
                String uuid = jsonObject.optString("uuid");
                gpsInfo.uuid = uuid;
                String updated_at = jsonObject.optString("updated_at");
                gpsInfo.updated_at = updated_at;
                int mark = jsonObject.optInt("mark");
                gpsInfo.mark = mark;
                double longitude = jsonObject.optDouble("longitude");
                gpsInfo.longitude = longitude;
                double latitude = jsonObject.optDouble("latitude");
                gpsInfo.latitude = latitude;
                double altitude = jsonObject.optDouble("altitude");
                gpsInfo.altitude = altitude;
                double temperature = jsonObject.optDouble("temperature");
                gpsInfo.temperature = temperature;
                double humidity = jsonObject.optDouble("humidity");
                gpsInfo.humidity = humidity;
                double light = jsonObject.optDouble("light");
                gpsInfo.light = light;
                double pressure = jsonObject.optDouble("pressure");
                gpsInfo.pressure = pressure;
                int used_star = jsonObject.optInt("used_star");
                gpsInfo.used_star = used_star;
                int view_star = jsonObject.optInt("view_star");
                gpsInfo.view_star = view_star;
                int dimension = jsonObject.optInt("dimension");
                gpsInfo.dimension = dimension;
                double speed = jsonObject.optDouble("speed");
                gpsInfo.speed = speed;
                double horizontal = jsonObject.optDouble("horizontal");
                gpsInfo.horizontal = horizontal;
                double vertical = jsonObject.optDouble("vertical");
                gpsInfo.vertical = vertical;
                double course = jsonObject.optDouble("course");
                gpsInfo.course = course;
                double battery_voltage = jsonObject.optDouble("battery_voltage");
                gpsInfo.battery_voltage = battery_voltage;
                double signal_strength = jsonObject.optDouble("signal_strength");
                gpsInfo.signal_strength = signal_strength;
                int firmware_version = jsonObject.optInt("firmware_version");
                gpsInfo.firmware_version = firmware_version;
                // point_location stays 0 when the key is absent, and the drawing code uses such
                // coordinates without conversion.
                int point_location = 0;
                if (jsonObject.has("point_location")) {
                    point_location = jsonObject.optInt("point_location");
                }
                gpsInfo.point_location = point_location;
                String timestamp = jsonObject.optString("timestamp");
                gpsInfo.timestamp = timestamp;

                if (isFirstDate) {
                    isFirstDate = false;
                    date = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    String week = DateUtils.getTimeWeek(timestamp);
                    tv_time.setText(date + "   " + week);
                    gpsBeens.add(gpsInfo);
                } else {
                    String date1 = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    if (date1.equals(date)) {
                        gpsBeens.add(gpsInfo);
                    } else {
                        // A date change closes the current group and opens a new one that already
                        // holds this record, so a group is never added empty.
                        arrayLists.add(gpsBeens);
                        gpsBeens = new ArrayList<>();
                        gpsBeens.add(gpsInfo);
                        date = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    }
                }
                arraysGPS.add(gpsInfo);
            }
            // the last day's group is still open after the loop
            if (gpsBeens.size() > 0) {
                arrayLists.add(gpsBeens);
            }
            // An empty array leaves arrayLists empty and only shows the no-data toast; the
            // previous track stays on the map because addTraker is not called.
            if (arrayLists.size() > 0) {
                addTraker(arrayLists.get(0), false);
            } else {
                toastError("该设备暂无数据");
            }
        } catch (JSONException e) {
            toastError("数据获取失败");
        }
    }

    /**
     * Shared by request and getDeviceList; each call replaces it with the newest request.
     */
    private Request<String> request;
    /**
     * Devices from the device list response, in response order, without the entries for which
     * getAnimalDevice returned null.
     */
    private ArrayList<DeviceBean> arraysDevice = new ArrayList<>();

    /**
     * Requests the device list with the same token header and a sort header of updated_at then
     * timestamp, each with a leading minus. Its response only fills arraysDevice for the device
     * picker.
     */
    private void getDeviceList() {
        String url = HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, deviceListener, false, false);
    }

    /**
     * Handles the device list response. Non-200 codes and failures are ignored, leaving
     * arraysDevice as it was.
     */
    private HttpListener<String> deviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) { // 200代表执行成功。
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleDeviceData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Rebuilds arraysDevice from the JSON array in order. Any exception ends the loop silently, so
     * the list keeps the devices added before it, and the picker shows only those.
     */
    private void handleDeviceData(String content) {
        arraysDevice.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null) {
                    arraysDevice.add(deviceBean);
                }
            }
        } catch (Exception exception) {
        }
    }
}
