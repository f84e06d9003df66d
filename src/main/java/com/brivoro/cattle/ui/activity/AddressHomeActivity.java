/*
 * Lets the user pick an address on an AMap map and saves it to the user's profile. The map centers
 * on the last known location, and each time the camera settles, a nearby (reverse-geocode) query
 * around the map center fills a paged list of places; a search popup can instead drive a keyword
 * query. The camera callback, the list loading and viewComplete share the flags isMapMove,
 * isSelectPoi, isBegin and isRegeocode, so that camera moves the code makes itself don't trigger a
 * new query. requestGen discards responses from queries that have been superseded. Confirming
 * sends the selected place in a PUT request, broadcasts it over EventBus and closes the screen.
 */
package com.brivoro.cattle.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.entity.EventAddressPoi;
import com.brivoro.cattle.event.EventPwd;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.TencentKeyWordTask;
import com.brivoro.cattle.task.TencentPoiTask;
import com.brivoro.cattle.task.TencentRegeocodeTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAddressAdd;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.DialogAddressLatLng;
import com.brivoro.cattle.ui.widgets.dialog.SearchAddressDialog;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.elbelix.library.progressbar.MaterialProgressBar;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The class implements the task callbacks itself, but the query methods wrap them in anonymous
 * listeners that forward to these methods only while requestGen still matches.
 */
public class AddressHomeActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ToolBarClick, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, Animation.AnimationListener,
        TencentRegeocodeTask.IRegeocodeTask, TencentPoiTask.IPoiTask, TencentKeyWordTask.IKeyWordTask,
        SearchAddressDialog.ISearchAddress, AdapterAddressAdd.IAddressChoose, DialogAddressLatLng.IClickListener {

    public static final String TAG = "[AddressHomeActivity.class]";

    private TextureMapView mapView;
    private AMap aMap;

    private MaterialProgressBar progressBar;
    private RelativeLayout rl_footer;
    private ListView listView;
    private AdapterAddressAdd adapter;
    /**
     * Backing list shared with the adapter, so every change here must be followed by
     * notifyDataSetChanged for the rows to update.
     */
    private ArrayList<CustomPoiItem> arrays = new ArrayList<>();

    /**
     * Next page to request. It advances to pageIndex + 1 only when a page returns results, so
     * after an empty later page the next scroll asks for the same page again.
     */
    private int currentPage = 1;
    /**
     * Chooses the query in loadMore: true runs the nearby reverse-geocode around center, false
     * runs a keyword search for keyword.
     */
    public boolean isRegeocode = true;

    /**
     * Point that every query searches around; begeinFresh sets it, and showSearchBar hands it to
     * the search dialog.
     */
    public LatLng center;
    public String keyword = "";

    /**
     * Place sent on confirm. It stays null until a row is chosen or the first nearby page
     * auto-selects its first item.
     */
    private CustomPoiItem selectPoi = null;

    /**
     * When false, the next onCameraChangeFinish skips the marker jump and the refresh. It is reset
     * to true at the end of every call, so one false value suppresses exactly one settle.
     */
    private boolean isMapMove = true;

    /**
     * Marks that the next viewComplete is the first after a restart and must apply the initial
     * selection.
     */
    private boolean isBegin = true;

    /**
     * Bumped whenever the list is restarted; responses from an earlier value are dropped.
     */
    private int requestGen = 0;

    /********** 搜索框 *************/
    private RelativeLayout titleBarLayout; //标题
    private LinearLayout mainLayout; //主容器
    private SearchAddressDialog searchAddressDialog;
    private PopupWindow popupWindow;
    /**
     * Measured in showSearchBar and reused by resetUI, so resetUI relies on showSearchBar having
     * run first.
     */
    private int moveHeight; //需要移动的距离,标题高度
    private int statusBarHeight; //状态栏高度

    /********** 搜索框 *************/

    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadMore(currentPage);
        }

    };

    @Override
    protected void initView(Bundle mSavedInstanceState) {
        setContentView(R.layout.activity_address_add_home);
        setToolBar();

        findViewById(R.id.tv_right).setOnClickListener(this);
        findViewById(R.id.img_arrow).setOnClickListener(this);
        findViewById(R.id.rl_search_pop).setOnClickListener(this);

        progressBar = (MaterialProgressBar) findViewById(R.id.progressbar_search);
        progressBar.setVisibility(View.INVISIBLE);

        rl_footer = (RelativeLayout) findViewById(R.id.rl_footer);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new OnScrollListenerImple());

        // Assigned before mapView.onCreate so the map created there picks up the cache directory.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (TextureMapView) findViewById(R.id.mapView);
        mapView.onCreate(mSavedInstanceState);

        initSearchView();

    }

    @Override
    protected void initToolBar() {
        rl_header.setVisibility(visible);
        rl_header.setBackgroundColor(activity.getResources().getColor(R.color.text_black_32));
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // The adapter is attached before initMap, because the camera move started there leads to
        // onCameraChangeFinish, which clears and fills arrays through the adapter.
        adapter = new AdapterAddressAdd(activity, arrays, this);
        listView.setAdapter(adapter);
        initMap();
    }


    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // The guard makes setUpMap, with its markers and listeners, run only once.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /***
     * adapter相关
     *************************************************************************************/
    private void clearAdapter(boolean hasMore) {
        // Empties and hides the list when a first page comes back with no results; hasMore is not
        // read.
        arrays.clear();
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onResult(String keyword) {
        this.keyword = keyword;
        isRegeocode = false;
        begeinFresh(center);
    }


    /**
     * Restarts the list around latLng. Incrementing requestGen before the clear makes callbacks of
     * requests still in flight for the old center fail their generation check, so their pages
     * can't be appended after the reset. Page 1 is then requested in the current mode.
     */
    public void begeinFresh(LatLng latLng) {
        progressBar.setVisibility(View.VISIBLE);
        center = latLng;
        requestGen++;
        currentPage = 1;
        arrays.clear();
        adapter.notifyDataSetChanged();
        //网络部分
        loadMore(currentPage);
    }

    public void loadMore(int pageIndex) {
        if (isRegeocode) {
            getRegeocodeTask(pageIndex);
        } else {
            getKeyWordTask(pageIndex);
        }
    }

    /**
     * 发送逆地理Geo请求
     */
    private void getRegeocodeTask(int pageIndex) {
        // Captures the generation at send time. For example, if a page-2 request goes out with
        // generation 3 and the map then moves, requestGen becomes 4 and that page-2 result is
        // dropped.
        final int request = requestGen;
        TencentRegeocodeTask task = new TencentRegeocodeTask(center.latitude, center.longitude, pageIndex,
                new TencentRegeocodeTask.IRegeocodeTask() {
                    @Override
                    public void regeoCodeSuccess(ArrayList<CustomPoiItem> pois, int pageIndex) {
                        if (request == requestGen) {
                            AddressHomeActivity.this.regeoCodeSuccess(pois, pageIndex);
                        }
                    }

                    @Override
                    public void regeoCodeFailed() {
                        if (request == requestGen) {
                            AddressHomeActivity.this.regeoCodeFailed();
                        }
                    }
                });
        task.getRegeocode();


    }

    @Override
    public void regeoCodeSuccess(ArrayList<CustomPoiItem> pois, int pageIndex) {
        // A non-empty page is appended. An empty page 1 empties and hides the list, while an empty
        // later page leaves the list unchanged. In every case viewComplete ends the loading state.
        if (pois.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            arrays.addAll(pois);
            adapter.setTargetText(keyword);
            currentPage = pageIndex + 1;
            adapter.notifyDataSetChanged();
        } else {
            if (pageIndex == 1) {
                clearAdapter(false);
            }
        }

        viewComplete();
    }

    @Override
    public void regeoCodeFailed() {
        viewComplete();
    }

    /**
     * 发送搜索请求
     */
    private void getKeyWordTask(int pageIndex) {

        final int request = requestGen;
        TencentKeyWordTask task = new TencentKeyWordTask(center.latitude, center.longitude, pageIndex,
                keyword, "", new TencentKeyWordTask.IKeyWordTask() {
                    @Override
                    public void keyWordSuccess(ArrayList<CustomPoiItem> pois, int pageIndex) {
                        if (request == requestGen) {
                            AddressHomeActivity.this.keyWordSuccess(pois, pageIndex);
                        }
                    }

                    @Override
                    public void keyWordFailed() {
                        if (request == requestGen) {
                            AddressHomeActivity.this.keyWordFailed();
                        }
                    }
                });


        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Handles a page the same way as regeoCodeSuccess and keyWordSuccess: it appends on results
     * and clears only on an empty first page.
     */
    @Override
    public void poiSuccess(ArrayList<CustomPoiItem> pois, int pageIndex) {
        if (pois.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            arrays.addAll(pois);
            adapter.setTargetText(keyword);
            currentPage = pageIndex + 1;
            adapter.notifyDataSetChanged();
        } else {
            if (pageIndex == 1) {
                clearAdapter(false);
            }
        }

        viewComplete();
    }

    @Override
    public void poiFailed() {
        viewComplete();
    }

    @Override
    public void keyWordSuccess(ArrayList<CustomPoiItem> pois, int pageIndex) {
        if (pois.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            arrays.addAll(pois);
            adapter.setTargetText(keyword);
            currentPage = pageIndex + 1;
            adapter.notifyDataSetChanged();
        } else {
            if (pageIndex == 1) {
                clearAdapter(false);
            }
        }

        viewComplete();
    }

    @Override
    public void keyWordFailed() {
        viewComplete();
    }

    /**
     * Ends loading by hiding the progress bar and the footer; hiding the footer also re-enables
     * the scroll listener's load trigger. Only the first response after a restart (isBegin) goes
     * on to apply the initial selection.
     */
    private void viewComplete() {

        progressBar.setVisibility(View.INVISIBLE);
        rl_footer.setVisibility(View.GONE);

        if (isBegin) {

            isBegin = false;
            // isSelectPoi is set first and cleared only when a selection is applied. If keyword
            // mode finds no matching item, it stays true, and the next camera settle that would
            // refresh just clears it instead.
            isSelectPoi = true;
            if (isRegeocode) {
                if (arrays.size() > 0) {
                    // In nearby mode the first result becomes the selection, and the map stays
                    // where the user left it.
                    CustomPoiItem customPoiItem = arrays.get(0);
                    selectPoi = customPoiItem;
                    adapter.select(0);
                    LatLng latLng = new LatLng(customPoiItem.lat, customPoiItem.lng);
                    isMapMove = true;
                    isSelectPoi = false;

                }
            } else {
                if (arrays.size() > 0) {

                    // The loop has no break, so the last item whose title equals the chosen search
                    // result wins. The comparison reads selectPoi.title, which selectSearchPoi
                    // sets before this branch runs.
                    int selectIndex = -1;
                    for (int i = 0; i < arrays.size(); i++) {
                        CustomPoiItem customPoiItem = arrays.get(i);
                        if (customPoiItem.title.equals(selectPoi.title)) {
                            selectIndex = i;
                        }
                    }
                    if (selectIndex != -1) {
                        ArrayList<CustomPoiItem> temps = new ArrayList<>();
                        // Drops every item before the match so the chosen place heads the list.
                        // With titles A, B, C, D and C chosen, selectIndex is 2 and the list
                        // becomes C, D with C selected.
                        for (int i = selectIndex; i < arrays.size(); i++) {
                            CustomPoiItem customPoiItem = arrays.get(i);
                            temps.add(customPoiItem);
                        }
                        arrays.clear();
                        arrays.addAll(temps);
                        temps.clear();

                        adapter.select(0);

                        CustomPoiItem customPoiItem = arrays.get(0);
                        LatLng latLng = new LatLng(customPoiItem.lat, customPoiItem.lng);
                        // With isMapMove false, the camera settle after moveCenter skips its
                        // refresh, which would otherwise replace these keyword results with nearby
                        // ones.
                        isMapMove = false;
                        isSelectPoi = false;
                        moveCenter(latLng);
                    }
                }
            }
        }

    }


    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.img_arrow:
                finish();
                break;
            case R.id.rl_search_pop:

                showSearchBar();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void addressChoose(int position, CustomPoiItem poi) {
        selectPoi = poi;
        adapter.select(position);
        LatLng latLng = new LatLng(poi.lat, poi.lng);
        isMapMove = false;
        moveCenter(latLng);
    }


    private void moveCenter(LatLng latLng) {
        // Keeps the current zoom and sets tilt and bearing to 0, matching setUpMap, which disables
        // rotate gestures.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng,
                aMap.getCameraPosition().zoom, 0, 0));
        changeCamera(cameraUpdate);
    }


    /************************************************************************search**************************/

    private void initSearchView() {

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        titleBarLayout = (RelativeLayout) findViewById(R.id.rl_header);

        // The dialog reports back through dismissSearch and selectSearchPoi.
        searchAddressDialog = new SearchAddressDialog(activity, this);
        searchAddressDialog.setHintText("搜索");

        popupWindow = searchAddressDialog.getPopupWindow();
    }

    /**
     * 获取系统状态栏信息
     */
    private void getStatusBarHeight() {
        Rect frame = new Rect();

        // The visible display frame begins below the status bar, so its top is the status bar
        // height in pixels; it is used as the popup's y offset.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        statusBarHeight = frame.top;

    }

    private void showSearchBar() {
        getStatusBarHeight();
        // Read on every open rather than at setup, because the header has no height until it has
        // been laid out.
        moveHeight = titleBarLayout.getHeight();

        // Slides mainLayout up by the header height over 300 ms, so the content moves into the
        // header's place before the popup appears.
        TranslateAnimation translateAnimation = new TranslateAnimation(

                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, -moveHeight);
        //动画效果执行时间
        translateAnimation.setDuration(300);
        //启动动画效果
        mainLayout.startAnimation(translateAnimation);


        translateAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override
            public void onAnimationStart(android.view.animation.Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation arg0) {

            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation arg0) {

                // After the slide, a zero-distance animation replaces the finished one and the
                // header is hidden, so mainLayout takes the header's space where the slide ended.
                TranslateAnimation translateAnimation = new TranslateAnimation(

                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0);
                mainLayout.setAnimation(translateAnimation);

                titleBarLayout.setVisibility(View.GONE);

                titleBarLayout.setPadding(0, -moveHeight, 0, 0);

                // The dialog receives the current query center before initText, so its search runs
                // around the same point as the list.
                searchAddressDialog.setCenter(center);
                searchAddressDialog.initText();

                //位置后，才能弹出。
                popupWindow.showAtLocation(mainLayout, 128, 0, statusBarHeight);

                openKeyboard();

            }
        });


    }

    @Override
    public void dismissSearch() {
        resetUI();
    }

    @Override
    public void selectSearchPoi(CustomPoiItem poi, int pageIndex, String keyword) {
        currentPage = pageIndex;
        this.keyword = keyword;
        this.selectPoi = poi;
        isRegeocode = false;
        isBegin = true;
        requestGen++;
        arrays.clear();
        adapter.notifyDataSetChanged();
        //网络部分
        loadMore(currentPage);

    }

    /**
     * Restores the header and slides mainLayout from -moveHeight back to 0, the reverse of
     * showSearchBar.
     */
    private void resetUI() {
        titleBarLayout.setPadding(0, 0, 0, 0);
        titleBarLayout.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(

                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, -moveHeight,
                TranslateAnimation.ABSOLUTE, 0);
        //动画效果执行时间
        translateAnimation.setDuration(300);
        //启动动画效果
        mainLayout.startAnimation(translateAnimation);


        translateAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override
            public void onAnimationStart(android.view.animation.Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation arg0) {

            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation arg0) {

                TranslateAnimation translateAnimation = new TranslateAnimation(

                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0);
                mainLayout.setAnimation(translateAnimation);

            }
        });


    }

    /**
     * 打开键盘
     */
    private void openKeyboard() {
        // The TimerTask runs with no delay on the Timer's own thread. toggleSoftInput flips the
        // keyboard state, so it shows the keyboard only when the keyboard is hidden;
        // hideInputMethod makes the same call.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }


    /*****
     * 点击位置弹出输入经纬度框
     *****/

    private void showLatLngDialog() {
        // On confirm, the dialog calls clickConfirm with the entered coordinates.
        DialogAddressLatLng addressLatLng = DialogAddressLatLng.createDialog(activity);
        addressLatLng.setListener(this);
        addressLatLng.show();
    }


    @Override
    public void clickConfirm(LatLng latLng) {
        // Moves to the entered coordinates at the current zoom. isMapMove is left unchanged,
        // normally true, so the settle plays the marker jump and runs a nearby query there.
        float zoom = aMap.getCameraPosition().zoom;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0, 0));
        changeCamera(cameraUpdate);
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        //start模块 消除一些手势设置
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true); //缩放比例尺
        aMap.getUiSettings().setCompassEnabled(true);  //指南针


        aMap.setMapType(AMap.MAP_TYPE_NAVI);


        // Camera and marker events come to this activity; onCameraChangeFinish is what drives the
        // list.
        aMap.setOnCameraChangeListener(this);
        aMap.setMyLocationEnabled(false);
        aMap.setOnMarkerClickListener(this);

        LeaLocation leaLocation = LeaAnder.instance().leaLocation;
        // Without a last known location, no marker is added and the camera is not moved, so no
        // query runs until the user moves the map.
        if (leaLocation != null) {
            addCenterMarker();
            origionLocationMarker();
            loactionLatLng = new LatLng(leaLocation.lat, leaLocation.lng);
            // The settle after this move at zoom 14 runs the first nearby query, because isMapMove
            // starts true and isSelectPoi starts false.
            changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(loactionLatLng, 14, 0f, 0f)));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only the center marker carries the snippet "Location", so only it opens the coordinate
        // dialog; returning true consumes every marker click.
        if ("Location".equals(marker.getSnippet())) {
            showLatLngDialog();
        }
        return true;
    }

    /**
     * when to get poi
     */
    private boolean isSelectPoi = false;
    private Marker marker;
    private Marker centerMarker = null;
    /**
     * Enables pinning centerMarker to the map center in onCameraChangeFinish; it becomes true once
     * that marker exists.
     */
    private boolean isFirstLocation = false;
    /**
     * lanlng
     */
    private LatLng loactionLatLng = null;
    private Marker orgMarker;

    /**
     * This draggable marker keeps its starting position as its object and carries the snippet that
     * onMarkerClick looks for.
     */
    private void addCenterMarker() {
        LeaLocation leaLocation = LeaAnder.instance().leaLocation;

        if (leaLocation != null) {
            LatLng latLng = new LatLng(leaLocation.lat, leaLocation.lng);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_create_fence_hand_location);
            MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor)
                    .position(latLng)
                    .draggable(true);

            centerMarker = aMap.addMarker(markerOption);
            centerMarker.setDraggable(true);
            centerMarker.setObject(latLng);
            centerMarker.setSnippet("Location");
            isFirstLocation = true;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 14, 0f, 0f));
            changeCamera(cameraUpdate);
        }
    }

    /**
     * A second, fixed marker at the starting location, which does not follow the map center.
     */
    private void origionLocationMarker() {
        LeaLocation leaLocation = LeaAnder.instance().leaLocation;


        if (leaLocation != null) {
            LatLng latLng = new LatLng(leaLocation.lat, leaLocation.lng);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor)
                    .position(latLng)
                    .draggable(false);
            orgMarker = aMap.addMarker(markerOption);
        }
    }

    /**
     * move to
     */
    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {


        // After every move, the center marker is put back on the screen point of the map center,
        // so it always shows the point the nearby query uses.
        if (isFirstLocation) {
            if (centerMarker != null) {
                Point point = AmapUtils.getMapCenterPoint(aMap, cameraPosition.target);
                centerMarker.setPositionByPixels(point.x, point.y);
            }
        }

        // The query runs only when the move was not started by addressChoose or by the keyword
        // selection in viewComplete, which set isMapMove to false.
        if (isMapMove) {

            final LatLng curPos = cameraPosition.target;
            startJumpAnimation(centerMarker);
            //进行反地理编码查询信息
            isRegeocode = true;
            isBegin = true;
            if (!isSelectPoi) {
                begeinFresh(curPos);
            }
            isSelectPoi = false;
        }

        isMapMove = true;

    }


    public void startJumpAnimation(final Marker marker) {
        if (marker != null) {
            //根据屏幕距离计算需要移动的目标点
            final LatLng latLng = marker.getPosition();
            // The target is 80 dp above the marker's screen position, converted back to a map
            // coordinate for AMap's TranslateAnimation.
            Point point = aMap.getProjection().toScreenLocation(latLng);
            point.y -= ScreenUtils.dp2px(activity, 80);
            LatLng target = aMap.getProjection()
                    .fromScreenLocation(point);
            //使用TranslateAnimation,填写一个需要移动的目标点
            Animation animation = new com.amap.api.maps.model.animation.TranslateAnimation(target);
            animation.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // 模拟重加速度的interpolator
                    if (input <= 0.5) {
                        // The curve rises and falls: input 0 gives 0, input 0.5 gives 0.5 from
                        // both halves, and input 1 gives 0.5 - sqrt(0.5 * 0.5) = 0. So at its peak
                        // the marker is halfway to the target, 40 dp up, and it ends where it
                        // started.
                        return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
                    } else {
                        return (float) (0.5f - Math.sqrt((input - 0.5f) * (1.5f - input)));
                    }
                }
            });
            //整个移动所需要的时间
            animation.setDuration(600);
            //设置动画
            animation.setAnimationListener(this);
            marker.setAnimation(animation);
            //开始动画
            marker.startAnimation();


        }

    }

    @Override
    public void onAnimationStart() {

    }

    @Override
    public void onAnimationEnd() {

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
        // Confirming needs a selected place; the request uses selectPoi's coordinates and address.
        if (selectPoi == null) {
            toastError("请选择地址");
        } else {
            LatLng latLng = new LatLng(selectPoi.lat, selectPoi.lng);
            userUpdate(latLng, selectPoi.address);
        }
    }


    /**
     * user info with network
     *****/
    // 用户信息
    private void userUpdate(LatLng latLng, String address) {
        // Builds the PUT body. The point passes through LatLngTransformUtils.gcj_To_84, whose
        // result supplies latitude at index 0 and longitude at index 1, and phone and email come
        // from getSP with empty-string defaults. Any exception ends the method without sending.
        try {
            JSONObject jsonObject = new JSONObject();

            String email = (String) getSP("X02000A", "_2000_10004", "");
            String phone = (String) getSP("X02000A", "_2000_10003", "");
            double[] gps84 = LatLngTransformUtils.gcj_To_84(latLng.latitude, latLng.longitude);
            jsonObject.put("latitude", gps84[0]);
            jsonObject.put("longitude", gps84[1]);
            jsonObject.put("address", address);
            jsonObject.put("phone", phone);
            jsonObject.put("email", email);

            String jsonStr = jsonObject.toString();

            //http
            String url = HttpServer.UpdateUserInfo();
            Request<String> request = NoHttp.createStringRequest(url,
                    RequestMethod.PUT);
            // The request is authenticated by the app's token in the X-Druid-Authentication
            // header.
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(jsonStr);
            CallServer.getRequestInstance().add(activity, 0, request,
                    updateListener, true, true);

        } catch (Exception e) {

        }
    }

    private HttpListener<String> updateListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only status 201 counts as saved: it stores selectPoi's address through saveSP and
            // calls updateUI. Status 200 and failures change nothing visible.
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {// When use HEAD.
                }
            }
            else if (responseCode == 201) {
                //save sp

                saveSP("X02000A", "_2000_10009", selectPoi.address);

                updateUI();
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {

            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    /**
     * Posts an EventPwd of type ADDRESS and an EventAddressPoi carrying selectPoi to EventBus
     * subscribers, then finishes, so the screen closes only after a 201.
     */
    private void updateUI() {
        toast("修改成功");

        EventPwd eventPwd = new EventPwd();
        eventPwd.type = "ADDRESS";
        EventBus.getDefault().post(eventPwd);

        EventAddressPoi event = new EventAddressPoi();
        event.poi = selectPoi;
        EventBus.getDefault().post(event);

        finish();
    }


    public static void hideInputMethod(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    private class OnScrollListenerImple implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The next page loads when the list has at least 4 rows, the last row is visible and
            // its bottom meets the list's bottom. For example, first 6, visible 4 and total 10
            // give last 10, which triggers a load.
            int last = firstVisibleItem + visibleItemCount;

            if (totalItemCount >= 4 && rl_footer.getVisibility() != View.VISIBLE) {
                if (last == totalItemCount) {
                    View lastVisibleItemView = view.getChildAt(view.getChildCount() - 1);
                    if (view.getBottom() == lastVisibleItemView.getBottom()) {
                        loadMore(currentPage);
                        // The footer, shown here and hidden in viewComplete, blocks further
                        // triggers while the page is loading.
                        rl_footer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // TextureMapView must receive each of the activity's lifecycle calls, as here and in the
        // overrides below.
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
    }
}
