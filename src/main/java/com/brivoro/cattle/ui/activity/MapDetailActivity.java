/*
 * Shows one device's position on an AMap map and keeps it refreshed while the screen is visible.
 * initData reads the device from the intent. getMarker clears the map and starts a nearby-POI
 * lookup. Either lookup outcome leads to addMarkerToMap, which places a marker whose object is the
 * device plus any POI found. While the activity is resumed, a five-minute countdown refetches the
 * device over HTTP, and handleData redraws only when latitude or longitude changed.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class MapDetailActivity extends BaseActivity implements ToolBarClick, AMap.OnMarkerClickListener{

    private static final String TAG = "[MapDetailActivity.class]";

    private MapView mapView;
    private AMap aMap;
    private TextView tv_map_normal, tv_map_tile; //地图切换按钮

    private MarkerOptions markerOption;
    private MakerWinAdapter infoWinAdapter;

    private DeviceBean deviceBean;

    /**
     * Holds only the device received from the intent and is passed to the tracker screen as
     * ActionRequest-DATAS; handleData never updates it.
     */
    private ArrayList<DeviceBean> arrays = new ArrayList<DeviceBean>();

    /**
     * List attached to the newest marker: index 0 is the device, index 1 the POI if one was found.
     * getMarker replaces it on each call, and the POI callbacks compare identity against it to
     * drop stale results.
     */
    private ArrayList<Object> beans = null;

    /**
     * 1000 * 60 * 5 = 300,000 ms, so the countdown runs five minutes and ticks once a second.
     */
    private long TIME = 1000 * 60 * 5;

    private boolean paused = true;
    /**
     * Loops until cancelled, because onFinish starts it again after each fetch.
     */
    private CountDownTimer timer = new CountDownTimer(TIME, 1000) {
        @Override
        public void onTick(long l) {
            String str = (l / 1000) + "";
            L.i(TAG, str);
        }

        @Override
        public void onFinish() {
            timer.cancel();
            // When offline the fetch is skipped, but the timer still restarts and tries again five
            // minutes later.
            if (NetWorkUtils.isNetworkAvailable(activity)) {
                getDeviceInfo(deviceBean.id);
            }
            timer.start();
        }
    };
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only HTTP 200 responses to non-HEAD requests reach handleData; failures are ignored
            // and the current marker stays.
            if (response.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {// 请求成功。
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {// 不是获取header。
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_map);

        setToolBar();

        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs the activity lifecycle forwarded to it; this call is paired with the
        // onResume, onPause, onSaveInstanceState and onDestroy overrides below.
        mapView.onCreate(savedInstanceState);

        tv_map_normal = (TextView) this.findViewById(R.id.tv_map_normal);
        tv_map_normal.setOnClickListener(this);
        tv_map_tile = (TextView) this.findViewById(R.id.tv_map_tile);
        tv_map_tile.setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "地图", "", null, visible, visible, invisible, gone);

        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        initMap();

        // Without this extra no device is set and no marker is drawn.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");

            arrays.add(deviceBean);

            getMarker();
        }
    }

    /**
     * Clears everything on the map, works out the display coordinate and starts a POI lookup
     * around it; the marker is added only when the lookup reports back.
     */
    private void getMarker() {
        if (aMap != null) {
            aMap.clear();
        }

        int point_location = deviceBean.point_location;

        if (point_location != -1) {
            LatLng latLng = null;
            // Values 0 and 3 are used as stored. Any other value except -1 goes through
            // Latlng84_To_Gcj02, whose result holds latitude at [0] and longitude at [1].
            if (point_location == 0 || point_location == 3) {
                latLng = new LatLng(deviceBean.latitude, deviceBean.longitude);
            } else {
                double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(deviceBean.latitude, deviceBean.longitude);
                latLng = new LatLng(doubles[0], doubles[1]);
            }

            // Each call gets a fresh list. For example, if the position changes twice before the
            // first lookup returns, that lookup's callback sees beans != list and returns, so only
            // the latest lookup draws a marker.
            final ArrayList<Object> list = new ArrayList<Object>();
            beans = list;
            beans.add(deviceBean);

            POIAroundTask aroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                @Override
                public void successPOI(PoiItem item) {
                    if (beans != list) {
                        return;
                    }
                    beans.add(item);
                    addMarkerToMap();
                }

                @Override
                public void failedPOI() {
                    if (beans != list) {
                        return;
                    }
                    addMarkerToMap();
                }
            }, latLng, activity);
            // Runs on the thread pool rather than AsyncTask's serial queue, so it does not wait
            // behind other tasks.
            aroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Recomputes the coordinate the same way getMarker does, because the callbacks receive only
     * the POI.
     */
    private void addMarkerToMap() {
        int point_location = deviceBean.point_location;

        if (point_location != -1) {
            LatLng latLng = null;
            if (point_location == 0 || point_location == 3) {
                latLng = new LatLng(deviceBean.latitude, deviceBean.longitude);
            } else {
                double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(deviceBean.latitude, deviceBean.longitude);
                latLng = new LatLng(doubles[0], doubles[1]);
            }

            // The default icon is used when there is no update time or the voltage is -1.0.
            // Otherwise StringUtils picks an icon from the voltage and update time.
            int res = R.drawable.icon_camal_location;
            if (!deviceBean.updated_at.isEmpty()) {
                if (deviceBean.battery_voltage != -1.0) {
                    res = StringUtils.getAnimalStateResource(activity, deviceBean.battery_voltage, deviceBean.updated_at);
                }
            }

            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(res);

            markerOption = new MarkerOptions()
                    .icon(icon)
                    .position(latLng)
                    .title("title")
                    .snippet("Snippet")
                    .draggable(false);
            Marker marker = aMap.addMarker(markerOption);
            // MakerWinAdapter callbacks read this list back, cast it and take index 0 as the
            // device.
            marker.setObject(beans);
            marker.showInfoWindow();

            // Kept so that a tap on empty map can hide every info window.
            markers.add(marker);

            // Centres on the device at zoom 13, replacing the initial camera set in setUpMap.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
            changeCamera(cameraUpdate);
        }
    }

    /**
     * Switches between the normal and satellite map, then swaps the two buttons' styles so the
     * active one is blue with white text.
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
        }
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

    /**
     * Returning true consumes the click, so the map's default marker handling does not run; the
     * click just toggles the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }

        return true;
    }

    /**
     * GET request carrying the app token header, sent with what = 0; the response arrives in
     * httpListener.
     */
    private void getDeviceInfo(String device_id) {
        String url = HttpServer.GetDeviceById(device_id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * Replaces the device only when latitude or longitude differs by exact double comparison. A
     * response with the same position but a new voltage keeps the old bean and its icon. Parse
     * errors are swallowed.
     */
    private void handleData(String info) {
        try {
            JSONObject baseObject = JSON.j().baseparse(info);

            DeviceBean bean = JSONUtils.getAnimalDevice(baseObject);

            if (bean != null) {
                if (deviceBean.latitude != bean.latitude || deviceBean.longitude != bean.longitude) {
                    deviceBean = bean;

                    getMarker();
                }
            }
        } catch (Exception e) {

        }
    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    /**
     * Runs setUpMap only once, on the first call, when aMap is still null.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * Installs the info-window adapter and a map-click handler, sets UI controls and the default
     * normal map type, then places an initial camera.
     */
    private void setUpMap() {
        infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
            @Override
            public void clickNavi(Marker marker) {
                ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();

                DeviceBean deviceBean = (DeviceBean) objects.get(0);

                Intent intent = new Intent(activity, NaviMapActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
            }

            @Override
            public void clickTracker(Marker marker) {
                ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();

                DeviceBean deviceBean = (DeviceBean) objects.get(0);

                // The tracker screen receives the current marker's device plus the original
                // single-device list.
                Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                intent.putExtra("ActionRequest-DATAS", arrays);
                startActivity(intent);
            }
        });

        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                clearSelected();
            }
        });
        aMap.setInfoWindowAdapter(infoWinAdapter);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.setMyLocationEnabled(false);

        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setOnMarkerClickListener(this);

        tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
        tv_map_normal.setTextColor(getResources().getColor(R.color.white));
        tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
        tv_map_tile.setTextColor(getResources().getColor(R.color.black));

        // If a current location is known, the camera starts there at maximum zoom until a device
        // marker moves it.
        LeaLocation loc = LeaAnder.instance().leaLocation;
        if (loc != null) {
            LatLng latLng = new LatLng(loc.lat, loc.lng);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, aMap.getMaxZoomLevel());
            changeCamera(cameraUpdate);
        }
    }

    private ArrayList<Marker> markers = new ArrayList<Marker>();

    private void clearSelected() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

        paused = false;
        // The first refetch happens one full countdown after resume, not immediately.
        RunBackTimer backTimer = new RunBackTimer();
        backTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();

        // Cleared before cancelling so that a RunBackTimer still pending from onResume does not
        // restart the timer.
        paused = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Does no background work. Its onPostExecute runs on the main thread and starts the countdown
     * only if the activity has not been paused since the task was launched.
     */
    private class RunBackTimer extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!paused) {
                timer.start();
            }
        }
    }
}
