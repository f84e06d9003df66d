/*
 * Shows the user's fences on an AMap view and lets the user pick one, either by tapping the map or
 * from a popup list, then opens a detail screen for the picked fence. Fences come either as a
 * serialized list in the launching intent under TAG or from a GET request whose JSON array
 * handleData parses. Either way, addDrawMap draws each fence as a circle or polygon with a name
 * label and moves the camera to fit. The circles and polygons maps link each drawn shape back to
 * its FenceBean. preCircle, prePolygon and curFence hold the highlight and selection that the tap
 * path and the popup path share. Favourite-address markers load through UserInfoTask and are
 * redrawn on its callback and on EventBus address events.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.EventAddressPoi;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventUpdateDetails;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.UserInfoTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.TextMapView;
import com.brivoro.cattle.ui.widgets.dialog.LoveAddressDialog;
import com.brivoro.cattle.ui.widgets.dialog.PopFenceAllSelect;
import com.brivoro.cattle.utils.AmapCenterUtils;
import com.brivoro.cattle.utils.AmapFenceStyle;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the listener for its toolbar, map taps, camera moves, the fence popup, the
 * favourite-address dialog and the user info task, so all of these callbacks share the fields
 * below.
 */
public class FenceMapActivity extends BaseActivity implements ToolBarClick, AMap.OnMapClickListener, PopFenceAllSelect.IFencePopAllSelect, AMap.OnCameraChangeListener, LoveAddressDialog.ILoveAddressDialog, UserInfoTask.IUserInfoTask {
    private AMap aMap;
    public static final String TAG = "[FenceMapActivity.class]";
    /**
     * Fences in the order received; popup positions index into this list, and handleData appends
     * every parsed fence to it.
     */
    private ArrayList<FenceBean> arrays = new ArrayList<>();

    /**
     * Keys are the shapes returned by addCircle and addPolygon; taps go from shape to fence, while
     * popup selection scans the values by identity to find a fence's shape.
     */
    private HashMap<Circle, FenceBean> circles = new HashMap<>();
    private HashMap<Polygon, FenceBean> polygons = new HashMap<>();
    private TextView tv_fence_count, tv_tips_fence_type, tv_fence_name, tv_device_count, tv_scale;
    private MapView mapView;
    private ImageView img_arrow_fence, img_map_marker_switcher, img_map_location_switcher, img_fence_loaction_mine, img_map_orign_switcher, img_zoom_in, img_zoom_out;
    private LinearLayout ll_love, ll_select_menu, ll_menu_wrapper, ll_scale;
    private View view_pop;
    private PopFenceAllSelect popFenceAllSelect = null;

    /**
     * Only a 200 response to a non-HEAD request is parsed; other codes and onFailed leave the map
     * without fences.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };
    /**
     * Name labels added by addTextMarker, one per drawn fence.
     */
    private ArrayList<Marker> textMarkers = new ArrayList<>();
    private UiSettings mUiSettings;
    /**
     * Panel height measured in showFencePointEditorView and reused as the slide distance when
     * closing, so a close before any show slides by 0.
     */
    int view_height = 0;
    /**
     * Intent extra key; when the launching intent carries it, the detail screen is launched with
     * the same key set to true.
     */
    public static final String FormDeviceDetailsToFence = "FormDeviceDetailsToFence";
    private LoveAddressDialog loveAddressDialog = null;
    private ArrayList<Marker> loveMarkers = new ArrayList<>();
    /**
     * True while the map uses type 4 with the vector icon; changeMapStyle(false) flips it.
     */
    private boolean isVector = true;
    /**
     * Centre of each drawn fence (circle centre or polygon centroid), used to fit the camera over
     * all fences.
     */
    private ArrayList<LatLng> centers = new ArrayList<>();
    /**
     * Fence last selected on its own; passed to the detail screen.
     */
    private FenceBean curFence = null;
    /**
     * Last highlighted shapes; clearSelectPolygon restores their normal fill but keeps the
     * references.
     */
    private Circle preCircle = null;
    private Polygon prePolygon = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_map);
        // Matched by unregister in onDestroy; without it the @Subscribe methods below receive
        // nothing.
        EventBus.getDefault().register(this);
        setToolBar();
        // Sets the map library's storage directory to the app's offline cache before the MapView
        // is created.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) findViewById(R.id.mapView);
        // initMap, run later from initData, calls getMap and depends on this call having run
        // first.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        findViewById(R.id.ll_fence_all_select).setOnClickListener(this);
        view_pop = findViewById(R.id.view_pop);

        tv_tips_fence_type = (TextView) findViewById(R.id.tv_tips_fence_type);
        tv_fence_count = (TextView) findViewById(R.id.tv_fence_count);

        img_arrow_fence = (ImageView) findViewById(R.id.img_arrow_fence);

        img_map_orign_switcher = (ImageView) findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);

        img_map_marker_switcher = (ImageView) findViewById(R.id.img_map_marker_switcher);
        // The marker and location switchers are hidden; the my-location button gets a listener but
        // is hidden too, and clickListener has no case for it.
        img_map_marker_switcher.setVisibility(View.GONE);
        img_map_location_switcher = (ImageView) findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);
        img_fence_loaction_mine = (ImageView) findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.GONE);

        img_zoom_out = (ImageView) findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);
        img_zoom_in = (ImageView) findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        ll_love = (LinearLayout) findViewById(R.id.ll_love);
        ll_love.setOnClickListener(this);
        ll_scale = (LinearLayout) findViewById(R.id.ll_scale);
        tv_scale = (TextView) findViewById(R.id.tv_scale);

        findViewById(R.id.img_close_panal).setOnClickListener(this);
        ll_menu_wrapper = (LinearLayout) findViewById(R.id.ll_menu_wrapper);
        ll_select_menu = (LinearLayout) findViewById(R.id.ll_select_menu);
        // The bottom info panel starts hidden and appears only when exactly one fence is selected.
        ll_select_menu.setVisibility(View.GONE);

        tv_fence_name = (TextView) findViewById(R.id.tv_fence_name);
        tv_device_count = (TextView) findViewById(R.id.tv_device_count);

        findViewById(R.id.ll_fence_scan_detail).setOnClickListener(this);
    }

    /**
     * Guarded by aMap == null so listeners and the first camera move are set up once.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setMapType(4);
            aMap.setOnMapClickListener(this);
            mUiSettings = aMap.getUiSettings();
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            //地图移动监听
            aMap.setOnCameraChangeListener(this);
            // Shows the scale for the current zoom straight away, before any camera callback
            // fires.
            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
            // Animates to zoom 3 at the current target with tilt and bearing 0; addDrawMap may
            // move the camera again once fences are drawn.
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(aMap.getCameraPosition().target, 3, 0, 0));
            changeCamera(cu);
            // Favourite markers are requested only after aMap exists, because addLoveMarker adds
            // them to it.
            updateLoveData();
        }
    }

    //move
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Both the move and finish callbacks refresh the scale text, so it follows gestures as
        // well as animated zooms.
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    protected void initToolBar() {
        // Left back arrow and right add icon; leftImgClick and rightImgClick handle them.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "所有牧场", "", getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, gone, visible);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Must run before any drawing, since addDrawMap uses aMap.
        initMap();
        popFenceAllSelect = new PopFenceAllSelect(activity, this);
        // Fences passed under TAG are drawn without a network request; an empty list still sets
        // the count to 0.
        if (getIntent().hasExtra(TAG)) {
            arrays = (ArrayList<FenceBean>) getIntent().getSerializableExtra(TAG);
            if (arrays.size() > 0) {
                addDrawMap();
            }
            tv_fence_count.setText(arrays.size() + "");
        } else {
            requestFenceList();
        }
    }

    /**
     * The token from the app instance goes in the authentication header; the response reaches
     * handleData only through httpListener's success path.
     */
    private void requestFenceList() {
        String url = HttpServer.GetFenceList();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * Expects a top-level JSON array; entries that JSONUtils.getFenceData maps to null are
     * skipped, so 3 entries with one null give a count of 2. On an exception, fences parsed before
     * it stay in arrays but are not drawn, because drawing runs after the loop.
     */
    private void handleData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            FenceBean fenceBean;
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                fenceBean = JSONUtils.getFenceData(jsonObject);
                if (fenceBean != null) {
                    arrays.add(fenceBean);
                }
            }
            if (arrays.size() > 0) {
                addDrawMap();
            }
            tv_fence_count.setText(arrays.size() + "");
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse fence list", e);
        }
    }

    @Override
    protected void clickListener(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.ll_fence_all_select:
                // The popup opens only when there are fences; the arrow turns up here and
                // dismissFenceSelect turns it back.
                if (arrays.size() > 0) {
                    popFenceAllSelect.showPopupWindow(view_pop, arrays);
                    img_arrow_fence.setImageResource(R.drawable.icon_arrow_up_fence_select);
                }
                break;
            case R.id.img_close_panal:
                // Restores the normal fill of the highlighted shapes, then slides the panel down.
                clearSelectPolygon();
                closeFencePointEditorView();
                break;
            case R.id.ll_fence_scan_detail:
                intent = new Intent(activity, FenceMapDetailActivity.class);
                intent.putExtra("[FenceMapDetailActivity.class]", curFence);
                // Forwards the caller's flag so the detail screen knows it was reached from device
                // details.
                if (getIntent().hasExtra(FormDeviceDetailsToFence)) {
                    intent.putExtra(FormDeviceDetailsToFence, true);
                }
                break;
            case R.id.ll_love:
                // The dialog is anchored on ll_scale and reports picks and updates back through
                // loveAddressItem and loveAddressUpdate.
                loveAddressDialog = LoveAddressDialog.createDialog(activity, ll_scale).setContent(this);
                loveAddressDialog.show();
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_zoom_out:
                // The zoom-out button passes true, which adds 2 to the zoom level in zoomMapStyle;
                // the zoom-in button subtracts 2.
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
        }
        // Only the detail case builds an intent, so the other clicks start nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Renders the fence name as a bitmap through TextMapView and adds it as a non-draggable,
     * non-clickable marker at 80% opacity.
     */
    private void addTextMarker(LatLng latLng, String title, int msg_type) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(TextMapView.TextMapView(activity, title, msg_type));
        MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor).position(latLng).title("0").snippet("Snippet").draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setClickable(false);
        marker.setAlpha(0.8f);
        textMarkers.add(marker);
    }

    /**
     * Measures the wrapper with unspecified specs to get its natural height even before layout,
     * then slides it up from that offset over 300 ms.
     */
    private void showFencePointEditorView() {
        ll_select_menu.setVisibility(View.VISIBLE);
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        ll_menu_wrapper.measure(w, h);
        view_height = ll_menu_wrapper.getMeasuredHeight();

        TranslateAnimation animation = new TranslateAnimation(
                0, 0,
                view_height, 0);//x起往头，x终往头，y起自身，y终自身
        animation.setDuration(300);//时间
        ll_menu_wrapper.startAnimation(animation);
    }

    private void closeFencePointEditorView() {
        // Slides down by the last measured height over 500 ms.
        TranslateAnimation animation = new TranslateAnimation(
                0, 0,
                0, view_height);//x起往头，x终往头，y起自身，y终自身
        animation.setDuration(500);//时间
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is hidden only at the end, so it stays visible while it slides.
                ll_select_menu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ll_menu_wrapper.startAnimation(animation);
    }

    @Subscribe
    public void onEventAddressPoi(EventAddressPoi eventAddressPoi) {
        if (loveAddressDialog != null) {
            if (loveAddressDialog.isShowing()) {
                loveAddressDialog.getListAddress();
            }
            updateLoveData();
        }
    }

    @Override
    public void loveAddressItem(AddressLoveFenceBean addressLoveFenceBean) {
        //移动
        double[] latlngs = LatLngTransformUtils.Latlng84_To_Gcj02(addressLoveFenceBean.latitude, addressLoveFenceBean.longitude);
        LatLng latLng = new LatLng(latlngs[0], latlngs[1]);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, aMap.getCameraPosition().zoom, 0, 0));

        changeCamera(cameraUpdate);
    }

    @Override
    public void loveAddressUpdate() {
        updateLoveData();
    }

    private void updateLoveData() {
        // A new task per call, run on the shared thread pool so loads can overlap; results come
        // back in onUserInfoSuccess.
        UserInfoTask userInfoTask = new UserInfoTask(this);
        userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @Override
    public void onUserInfoSuccess(ArrayList<AddressLoveFenceBean> addressLovePoiBeans) {
        // Old markers are removed first, so repeated loads replace them rather than stack
        // duplicates.
        clearLoveMarkers();
        for (AddressLoveFenceBean bean : addressLovePoiBeans) {
            addLoveMarker(bean);
        }
    }

    @Override
    public void onUserInfoFailed() {

    }

    private void clearLoveMarkers() {
        for (Marker marker : loveMarkers) {
            marker.remove();
        }
        loveMarkers.clear();
    }

    private void addLoveMarker(AddressLoveFenceBean addressLoveFenceBean) {
        double[] latlngs = LatLngTransformUtils.Latlng84_To_Gcj02(addressLoveFenceBean.latitude, addressLoveFenceBean.longitude);
        LatLng latLng = new LatLng(latlngs[0], latlngs[1]);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_love_selected);
        MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor).position(latLng).draggable(false);
        Marker marker = aMap.addMarker(markerOption);
        marker.setClickable(false);
        loveMarkers.add(marker);
    }

    @Subscribe
    public void onEventUpdateDetails(EventUpdateDetails eventUpdateDetails) {
        // Any detail-update event closes this screen.
        finish();
    }

    /**
     * With true, reapplies the type that matches isVector without changing it; with false, toggles
     * it. For example, isVector true and false passed gives type 2, the tiled icon, and isVector
     * false.
     */
    private void changeMapStyle(boolean isLoadOrign) {
        if (isLoadOrign) {
            if (isVector) {
                aMap.setMapType(4);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            } else {
                aMap.setMapType(2);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            }
        } else {
            if (isVector) {
                aMap.setMapType(2);
                isVector = false;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            } else {
                aMap.setMapType(4);
                isVector = true;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            }
        }
    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    /**
     * Type "Round" draws a circle; any other type is drawn as a polygon.
     */
    private void addDrawMap() {
        for (int i = 0; i < arrays.size(); i++) {
            FenceBean fenceBean = arrays.get(i);
            if (fenceBean.type.equals("Round")) {
                addDrawCircle(fenceBean);
            } else {
                addDrawPolygon(fenceBean);
            }
        }
        // A single fence zooms to its own bounds; with several, the bounds cover the centres
        // rather than the outlines.
        if (arrays.size() == 1) {
            zoomFence(arrays.get(0));
        } else {
            LatLngBounds latLngBounds = AmapUtils.getLatLngBounds(centers);
            // When AmapUtils returns null bounds, the camera stays where initMap left it.
            if (latLngBounds != null) {
                // 移动地图，所有围栏自适应显示，与地图边缘留200像素的填充区域
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
                changeCamera(cameraUpdate);
            }
        }
    }

    private void addDrawCircle(FenceBean fenceBean) {
        double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(fenceBean.lat, fenceBean.lng);
        // distance becomes the circle radius in metres, around the converted centre.
        int radius = fenceBean.distance;
        LatLng latLng = new LatLng(doubles[0], doubles[1]);
        centers.add(latLng);
        Circle circle = aMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(radius)
                .strokeWidth(4)
                .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                .fillColor(AmapFenceStyle.getInstance().getFillColor()));
        // Lets selectPoint map a tapped circle back to its fence.
        circles.put(circle, fenceBean);

        addTextMarker(latLng, fenceBean.area_name, fenceBean.msg_type);
    }

    private void addDrawPolygon(FenceBean fenceBean) {
        ArrayList<LatLng> mlatLngs = new ArrayList<>();
        // Polygon points are used as stored, without the conversion applied to circle centres.
        ArrayList<double[]> latLngs = fenceBean.points;
        // A fence with no points draws nothing and adds no centre, so it can never be selected.
        if (latLngs.size() > 0) {
            PolygonOptions polygonOptions = new PolygonOptions();
            double[] doubles;
            LatLng latLng;
            for (int w = 0; w < latLngs.size(); w++) {
                doubles = latLngs.get(w);
                latLng = new LatLng(doubles[0], doubles[1]);
                polygonOptions.add(latLng);
                mlatLngs.add(latLng);
            }
            polygonOptions.strokeWidth(4)
                    .strokeColor(AmapFenceStyle.getInstance().getBorderColor())
                    .fillColor(AmapFenceStyle.getInstance().getFillColor());
            Polygon polygon = aMap.addPolygon(polygonOptions);
            polygons.put(polygon, fenceBean);
            String area_name = fenceBean.area_name;

            // The centroid places the name label and joins centers for the multi-fence camera fit.
            LatLng centerLatLng = AmapCenterUtils.getCenterOfGravityPoint(mlatLngs);
            centers.add(centerLatLng);

            addTextMarker(centerLatLng, fenceBean.area_name, fenceBean.msg_type);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        selectPoint(latLng);
    }

    /**
     * Collects every fence whose shape contains the tap, polygons first, then circles. Each hit
     * clears the previous highlight and highlights its own shape, so with overlaps the last hit
     * stays lit. One hit fills and shows the panel, two or more show a toast asking for one, and
     * none changes nothing.
     */
    void selectPoint(LatLng latLng) {
        ArrayList<FenceBean> selectFences = new ArrayList<>();
        for (Map.Entry<Polygon, FenceBean> polygonsEntry : polygons.entrySet()) {
            Polygon polygon = polygonsEntry.getKey();
            FenceBean fenceBean = polygonsEntry.getValue();
            boolean hasContains = polygon.contains(latLng);
            if (hasContains) {
                selectFences.add(fenceBean);
                clearSelectPolygon();
                prePolygon = polygon;
                prePolygon.setFillColor(AmapFenceStyle.getInstance().getFillSelectColor());
            }
        }

        for (Map.Entry<Circle, FenceBean> circlesEntry : circles.entrySet()) {
            Circle circle = circlesEntry.getKey();
            FenceBean fenceBean = circlesEntry.getValue();
            boolean hasContains = circle.contains(latLng);
            if (hasContains) {
                selectFences.add(fenceBean);
                clearSelectPolygon();
                preCircle = circle;
                preCircle.setFillColor(AmapFenceStyle.getInstance().getFillSelectColor());
            }
        }
        if (selectFences.size() > 0) {
            if (selectFences.size() == 1) {
                curFence = selectFences.get(0);
                tv_fence_name.setText(curFence.area_name);
                String count = "";
                // Uses the size of devices_id and falls back to total_device when the list is
                // empty; for example, an empty list with total_device 5 shows 5.
                if (curFence.devices_id.size() != 0) {
                    count = curFence.devices_id.size() + "";
                } else {
                    count = curFence.total_device + "";
                }
                tv_device_count.setText(count + "");

                String fence_type = "进入警示";
                // msg_type 2 gets the leave-warning label; every other value gets the
                // entry-warning label.
                if (curFence.msg_type == 2) {
                    fence_type = "离开警示";
                }
                tv_tips_fence_type.setText(fence_type);

                showFencePointEditorView();
            } else if (selectFences.size() > 1) {
                toast("请选择一个多边形");
            }
        }
    }

    /**
     * Reverts the fill only; the references remain, so a later call repaints the same shapes.
     */
    private void clearSelectPolygon() {
        if (preCircle != null) {
            preCircle.setFillColor(AmapFenceStyle.getInstance().getFillColor());
        }
        if (prePolygon != null) {
            prePolygon.setFillColor(AmapFenceStyle.getInstance().getFillColor());
        }
    }

    @Override
    public void selectFenceSelect(int pos) {
        // pos indexes arrays, the list the popup was shown with.
        FenceBean fenceBean = arrays.get(pos);
        zoomFence(fenceBean);
        selectPopFence(fenceBean);
    }

    /**
     * Finds the shape by FenceBean identity rather than geometry, so only a bean drawn from arrays
     * matches. The device count here always uses the devices_id size.
     */
    private void selectPopFence(FenceBean fenceBean) {
        ArrayList<FenceBean> selectFences = new ArrayList<>();
        for (Map.Entry<Polygon, FenceBean> polygonsEntry : polygons.entrySet()) {
            Polygon polygon = polygonsEntry.getKey();
            FenceBean fenceBean_item = polygonsEntry.getValue();
            if (fenceBean == fenceBean_item) {
                selectFences.add(fenceBean_item);
                clearSelectPolygon();
                prePolygon = polygon;
                prePolygon.setFillColor(AmapFenceStyle.getInstance().getFillSelectColor());
            }
        }

        for (Map.Entry<Circle, FenceBean> circlesEntry : circles.entrySet()) {
            Circle circle = circlesEntry.getKey();
            FenceBean fenceBean_item = circlesEntry.getValue();
            if (fenceBean == fenceBean_item) {
                selectFences.add(fenceBean_item);
                clearSelectPolygon();
                preCircle = circle;
                preCircle.setFillColor(AmapFenceStyle.getInstance().getFillSelectColor());
            }
        }
        if (selectFences.size() > 0) {
            if (selectFences.size() == 1) {
                curFence = selectFences.get(0);
                tv_fence_name.setText(curFence.area_name);
                tv_device_count.setText(curFence.devices_id.size() + "");
                String fence_type = "进入警示";
                if (curFence.msg_type == 2) {
                    fence_type = "离开警示";
                }
                tv_tips_fence_type.setText(fence_type);

                showFencePointEditorView();
            }
        }
    }

    @Override
    public void dismissFenceSelect() {
        img_arrow_fence.setImageResource(R.drawable.icon_arrow_down_fence_select);
    }

    /**
     * Circle bounds come from the converted centre and the radius; polygon bounds come from the
     * stored points, as each is drawn. Both use 200 px padding.
     */
    private void zoomFence(FenceBean fenceBean) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        LatLngBounds latLngBounds;
        if (fenceBean.type.equals("Round")) {
            double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(fenceBean.lat, fenceBean.lng);
            LatLng latLng = new LatLng(doubles[0], doubles[1]);
            latLngBounds = AmapUtils.getCircleBounds(fenceBean.distance, latLng);
        } else {
            ArrayList<double[]> latLngs = fenceBean.points;
            double[] doubles;
            LatLng latLng;
            for (int w = 0; w < latLngs.size(); w++) {
                doubles = latLngs.get(w);
                latLng = new LatLng(doubles[0], doubles[1]);
                builder.include(latLng);
            }
            latLngBounds = builder.build();
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);
        changeCamera(cameraUpdate);
    }

    /**
     * For example, zoom 10 with true animates to 12, and with false to 8.
     */
    private void zoomMapStyle(boolean isAdd) {
        float zoom = aMap.getCameraPosition().zoom;
        if (isAdd) {
            zoom += 2.0f;
        } else {
            zoom -= 2.0f;
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
        aMap.animateCamera(cameraUpdate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each activity lifecycle call forwarded to it to manage its rendering.
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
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
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Pairs with the register in initView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {
        // Opens the fence creation flow and finishes this screen, so going back from it does not
        // return to this map.
        Intent intent = new Intent(activity, FenceAddStep1Activity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void rightTextClick() {

    }
}
