/*
 * Lets the user choose a saved location on an AMap map, by dragging the map or by searching, and
 * then saves it. The map camera drives the list. When the camera stops, onCameraChangeFinish
 * restarts a paged reverse-geocode query around the new center through begeinFresh and loadMore;
 * the results are appended to arrays and every query ends in viewComplete. A pick from the search
 * popup instead restarts a paged keyword query. The flags isMapMove, isSelectPoi, isBegin and
 * isRegeocode are shared by these callbacks: they tell user drags apart from camera moves the code
 * makes itself, and they choose which query runs and which item is selected first. Saving either
 * opens a confirm dialog or sends a create or update request, depending on the address passed in
 * the intent, and a 201 reply posts the choice on EventBus and closes the screen.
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
import android.view.Gravity;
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
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.entity.EventAddressPoi;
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
import com.brivoro.cattle.ui.widgets.dialog.ConfirmAddressLoveDialog;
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
 * 地址添加（收藏点）
 */
public class AddressAddActivity extends BaseActivity implements AdapterView.OnItemClickListener, ToolBarClick
        , AMap.OnCameraChangeListener, Animation.AnimationListener
        , TencentRegeocodeTask.IRegeocodeTask, TencentPoiTask.IPoiTask, TencentKeyWordTask.IKeyWordTask
        , SearchAddressDialog.ISearchAddress, AdapterAddressAdd.IAddressChoose, ConfirmAddressLoveDialog.IConfirmAddressLoveDialog {
    /**
     * Besides tagging, this exact string is also the intent extra key that setUpMap reads the
     * address to edit from.
     */
    public static final String TAG = "[AddressAddActivity.class]";
    private ListView listView;
    private AdapterAddressAdd adapter;
    private TextureMapView mapView;
    private RelativeLayout rl_footer;
    private MaterialProgressBar progressBar;
    /**
     * Address passed in by the caller; null means a fresh pick that goes through the confirm
     * dialog, and an entry with both coordinates at 0 means create rather than update.
     */
    private AddressLoveFenceBean address = null;
    private Marker marker;
    private Marker orgMarker;
    private AMap aMap;
    /**
     * Backing list shared with the adapter; query callbacks append pages to it, and viewComplete
     * may trim its front in keyword mode.
     */
    private ArrayList<CustomPoiItem> arrays = new ArrayList<>();
    /**
     * Next page to request: set to 1 on restart, and to the answered page + 1 after a non-empty
     * result, so a reply for page 2 makes the next load ask for page 3.
     */
    private int currentPage = 1;
    /**
     * Bumped whenever the list is restarted; responses from an earlier value are dropped.
     */
    private int requestGen = 0;
    /**
     * Chooses the query loadMore runs: true for reverse-geocode around center, false for the
     * keyword search using keyword.
     */
    public boolean isRegeocode = true;
    public String keyword = "";
    /**
     * Point the current query is run around; set by begeinFresh and handed to the search popup
     * when it opens.
     */
    public LatLng center;
    /**
     * Item the user last chose; the save button reads it, and in keyword mode viewComplete matches
     * list titles against it.
     */
    private CustomPoiItem selectPoi = null;
    /**
     * False only for one camera stop that the code triggered itself (list tap or search pick), so
     * that stop does not reload the list; onCameraChangeFinish sets it back to true.
     */
    private boolean isMapMove = true;
    /**
     * True for the first result after a restart, so viewComplete applies its first-page selection
     * just once per query.
     */
    private boolean isBegin = true;
    /**
     * Pull-up paging continues the current query from currentPage; pull-down does nothing.
     */
    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
            loadMore(currentPage);
        }
    };
    /**
     * When true, the next user camera stop plays the marker jump but skips the reload;
     * viewComplete sets it briefly during first-page handling.
     */
    private boolean isSelectPoi = false;
    /**
     * Draggable marker that is pinned to the screen point over the map center whenever the camera
     * stops.
     */
    private Marker centerMarker = null;
    /**
     * Becomes true once the center marker exists; after that, every camera stop repositions that
     * marker.
     */
    private boolean isFirstLocation = false;
    /**
     * Start point chosen in setUpMap; both markers and the first camera move are built from it.
     */
    private LatLng loactionLatLng = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_add);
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

        // The offline map cache directory is assigned before mapView.onCreate, so the map is
        // created with that directory already in place.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (TextureMapView) findViewById(R.id.mapView);
        // TextureMapView needs the saved state and every lifecycle call forwarded; see the
        // overrides at the end of the class.
        mapView.onCreate(savedInstanceState);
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
        // The adapter and this activity share the same arrays instance, so every change below is
        // followed by notifyDataSetChanged.
        adapter = new AdapterAddressAdd(activity, arrays, this);
        listView.setAdapter(adapter);
        initMap();
    }

    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * Empties the list and hides it; isOpen has no effect here.
     */
    private void clearAdapter(boolean isOpen) {
        arrays.clear();
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onResult(String input) {
        // Switches to keyword mode and restarts the paged search around the current center.
        keyword = input;
        isRegeocode = false;
        begeinFresh(center);
    }

    /**
     * Restarts the list for a new center: the generation bump makes replies still in flight for
     * the old query ignore themselves before the list is cleared and page 1 is requested.
     */
    public void begeinFresh(LatLng center) {
        progressBar.setVisibility(View.VISIBLE);
        this.center = center;
        currentPage = 1;
        requestGen++;
        arrays.clear();
        adapter.notifyDataSetChanged();
        loadMore(currentPage);
    }

    public void loadMore(int page) {
        if (isRegeocode) {
            getRegeocodeTask(page);
        } else {
            getKeyWordTask(page);
        }
    }

    /**
     * The generation is captured when the request is made; a reply is forwarded only if no restart
     * happened in between. For example, after two quick drags a late page-1 reply of gen 1 is
     * dropped once requestGen is 2.
     */
    private void getRegeocodeTask(int page) {
        final int gen = requestGen;
        TencentRegeocodeTask task = new TencentRegeocodeTask(center.latitude, center.longitude, page, new TencentRegeocodeTask.IRegeocodeTask() {
            @Override
            public void regeoCodeSuccess(ArrayList<CustomPoiItem> items, int p) {
                if (gen == requestGen) AddressAddActivity.this.regeoCodeSuccess(items, p);
            }

            @Override
            public void regeoCodeFailed() {
                if (gen == requestGen) AddressAddActivity.this.regeoCodeFailed();
            }
        });
        task.getRegeocode();
    }

    /**
     * An empty page 1 hides the list, while an empty later page just leaves the list as it is;
     * either way viewComplete ends the loading state.
     */
    @Override
    public void regeoCodeSuccess(ArrayList<CustomPoiItem> arrays, int page) {
        if (arrays.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            this.arrays.addAll(arrays);
            adapter.setTargetText(keyword);
            currentPage = page + 1;
            adapter.notifyDataSetChanged();
        } else if (page == 1) {
            clearAdapter(false);
        }
        viewComplete();
    }

    @Override
    public void regeoCodeFailed() {
        viewComplete();
    }

    /**
     * Same generation guard as the reverse-geocode path; the keyword task runs on the shared
     * AsyncTask thread pool instead of the serial default.
     */
    private void getKeyWordTask(int page) {
        final int gen = requestGen;
        TencentKeyWordTask task = new TencentKeyWordTask(center.latitude, center.longitude, page, keyword, "", new TencentKeyWordTask.IKeyWordTask() {
            @Override
            public void keyWordSuccess(ArrayList<CustomPoiItem> items, int p) {
                if (gen == requestGen) AddressAddActivity.this.keyWordSuccess(items, p);
            }

            @Override
            public void keyWordFailed() {
                if (gen == requestGen) AddressAddActivity.this.keyWordFailed();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void keyWordSuccess(ArrayList<CustomPoiItem> arrays, int page) {
        if (arrays.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            this.arrays.addAll(arrays);
            adapter.setTargetText(keyword);
            currentPage = page + 1;
            adapter.notifyDataSetChanged();
        } else if (page == 1) {
            clearAdapter(false);
        }
        viewComplete();
    }

    @Override
    public void keyWordFailed() {
        viewComplete();
    }


    /**
     * This task gets the activity itself as its callback, so its results reach poiSuccess without
     * the requestGen check the other two queries apply.
     */
    private void getPoiTask(int page) {
        TencentPoiTask task = new TencentPoiTask(center.latitude, center.longitude, page, keyword, this);
        task.getPoi();
    }

    @Override
    public void poiSuccess(ArrayList<CustomPoiItem> arrays, int page) {
        if (arrays.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            this.arrays.addAll(arrays);
            adapter.setTargetText(keyword);
            currentPage = page + 1;
            adapter.notifyDataSetChanged();
        } else if (page == 1) {
            clearAdapter(false);
        }
        viewComplete();
    }

    @Override
    public void poiFailed() {
        viewComplete();
    }


    /**
     * Ends every query, success or failure: it hides the progress bar and the paging footer, which
     * lets the scroll listener ask for the next page again.
     */
    private void viewComplete() {
        progressBar.setVisibility(View.INVISIBLE);
        rl_footer.setVisibility(View.GONE);

        // First result after a restart only: isSelectPoi is raised while the selection is applied,
        // so a camera stop caused here does not start another reload.
        if (isBegin) {
            isBegin = false;
            isSelectPoi = true;
            // After a map drag, the nearest reverse-geocode result, index 0, becomes the selected
            // item, and the camera is not moved.
            if (isRegeocode) {
                if (arrays.size() > 0) {
                    CustomPoiItem poi = arrays.get(0);
                    selectPoi = poi;
                    adapter.select(0);
                    LatLng latLng = new LatLng(poi.lat, poi.lng);
                    isMapMove = true;
                    isSelectPoi = false;
                }
            } else {
                if (arrays.size() > 0) {
                    int selectIndex = -1;
                    // Keyword mode after a search pick: this finds the last row whose title equals
                    // the picked item's title; selectPoi must be set, which selectSearchPoi does.
                    for (int i = 0; i < arrays.size(); i++) {
                        CustomPoiItem poiItem = arrays.get(i);
                        if (poiItem.title.equals(selectPoi.title)) {
                            selectIndex = i;
                        }
                    }

                    // Rows before the match are dropped so the picked item is at index 0. With a
                    // match at index 3 of 10 rows, rows 3 to 9 remain and the former row 3 is
                    // selected.
                    if (selectIndex != -1) {
                        ArrayList<CustomPoiItem> temps = new ArrayList<>();
                        for (int i = selectIndex; i < arrays.size(); i++) {
                            CustomPoiItem poiItem = arrays.get(i);
                            temps.add(poiItem);
                        }
                        this.arrays.clear();
                        this.arrays.addAll(temps);
                        temps.clear();
                        adapter.select(0);

                        CustomPoiItem poi = arrays.get(0);
                        LatLng latLng = new LatLng(poi.lat, poi.lng);
                        // isMapMove is cleared before moving the camera, so the resulting camera
                        // stop only repositions the marker and does not requery.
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
            default:
                break;
        }
    }

    /**
     * Pages the list when the user scrolls to the end, in addition to the pull-up listener.
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {

        }


        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int vi, int tti) {
            // Position just past the last visible row; it equals the item count only when the
            // final row is on screen.
            int totalItem = firstVisibleItem + vi;
            // Paging starts only when there are at least 4 rows, and a visible footer marks a load
            // already in progress, so repeated scroll events do not stack requests.
            if (tti >= 4 && rl_footer.getVisibility() != View.VISIBLE) {
                // 最后一个视图的索引
                if (totalItem == tti) {
                    View lastIdx = listView.getChildAt(listView.getChildCount() - 1);
                    // Requires the last child to be flush with the list bottom, so a partly shown
                    // final row does not trigger a load.
                    if (listView.getBottom() == lastIdx.getBottom()) {
                        loadMore(currentPage);
                        rl_footer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * A tap in the adapter selects the row and moves the camera to it; isMapMove = false keeps the
     * resulting camera stop from replacing the list.
     */
    @Override
    public void addressChoose(int position, CustomPoiItem poi) {
        selectPoi = poi;
        adapter.select(position);

        LatLng latLng = new LatLng(poi.lat, poi.lng);
        isMapMove = false;
        moveCenter(latLng);
    }

    /**
     * Pans to the point at the current zoom, with tilt and bearing reset to 0, through the same
     * animated camera path as the other moves.
     */
    private void moveCenter(LatLng latLng) {
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, aMap.getCameraPosition().zoom, 0, 0)));
    }

    //////////////////////////////////SearchBar///////////////////////////////////////////////
    private LinearLayout mainLayout;
    /**
     * Header that slides away while the search popup is open; its height is the slide distance.
     */
    private RelativeLayout titleBarLayout;
    private int statusBarHeight;
    private int moveHeight;
    private SearchAddressDialog searchAddressDialog;
    private PopupWindow popupWindow;


    private void initSearchView() {
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        titleBarLayout = (RelativeLayout) findViewById(R.id.rl_header);

        searchAddressDialog = new SearchAddressDialog(activity, this);
        popupWindow = searchAddressDialog.getPopupWindow();
    }

    /**
     * Takes the top of the window's visible frame as the status bar height; the popup is shown at
     * this offset so it sits below the status bar.
     */
    private void getStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    /**
     * 显示搜索框
     */
    private void showSearchBar() {
        getStatusBarHeight();
        // The distance is read at each opening, so the header must already be laid out; resetUI
        // reuses it for the reverse slide.
        moveHeight = titleBarLayout.getHeight();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, // fromXDelta
                0, // toXDelta
                0, // fromYDelta
                -moveHeight); // toYDelta
        translateAnimation.setDuration(300);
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
                // The zero-distance animation replaces the finished slide; together with hiding
                // the header and giving it negative top padding, the content stays in its slid-up
                // position.
                TranslateAnimation anim = new TranslateAnimation(0, 0,
                        0, 0);
                mainLayout.setAnimation(anim);
                titleBarLayout.setVisibility(View.GONE);
                titleBarLayout.setPadding(0, -moveHeight, 0, 0);
                // The popup receives the current center before it is shown, so its searches run
                // around the point the map shows now.
                searchAddressDialog.setCenter(center);
                searchAddressDialog.initText();
                popupWindow.showAtLocation(mainLayout, Gravity.CLIP_VERTICAL, 0, statusBarHeight);
                openKeyboard();
            }
        });
    }

    @Override
    public void dismissSearch() {
        resetUI();
    }

    /**
     * The popup hands over the chosen item and the page and keyword it came from. The keyword
     * query restarts at that page with isBegin set, so viewComplete moves the list to start at
     * this item and pans the map to it.
     */
    @Override
    public void selectSearchPoi(CustomPoiItem poi, int page, String key) {
        currentPage = page;
        keyword = key;
        selectPoi = poi;
        isRegeocode = false;
        isBegin = true;
        requestGen++;
        arrays.clear();
        adapter.notifyDataSetChanged();
        loadMore(currentPage);
    }

    /**
     * Reverses showSearchBar: the header is restored first, then the content slides down by the
     * same moveHeight.
     */
    private void resetUI() {
        titleBarLayout.setPadding(0, 0, 0, 0);
        titleBarLayout.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, // fromXDelta
                0, // toXDelta
                -moveHeight, // fromYDelta
                0); // toYDelta
        translateAnimation.setDuration(300);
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
                TranslateAnimation anim = new TranslateAnimation(0, 0,
                        0, 0);
                mainLayout.setAnimation(anim);
            }
        });
    }

    /**
     * The keyboard call runs on a Timer thread with zero delay; toggleSoftInput toggles the
     * current state rather than forcing the keyboard open.
     */
    private void openKeyboard() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }

    ///////////////////////////////MAP/////////////////////////////////////////////////////////
    private void setUpMap() {
        // Rotation, zoom buttons and the my-location layer are turned off; the activity is
        // registered for camera callbacks, which drive all list reloads.
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setOnCameraChangeListener(this);
        aMap.setMyLocationEnabled(false);

        // The intent key matches TAG; without this extra, address stays null and the screen acts
        // as a new pick.
        if (getIntent().hasExtra("[AddressAddActivity.class]")) {
            address = (AddressLoveFenceBean) getIntent().getSerializableExtra("[AddressAddActivity.class]");
        }


        LatLng latLng = null;
        if (address == null) {
            LeaLocation leaLocation = LeaAnder.instance().leaLocation;
            // Without a known current location, setUpMap returns here: no markers are added, the
            // camera is not moved and no query starts.
            if (leaLocation == null) return;
            latLng = new LatLng(leaLocation.lat, leaLocation.lng);
        } else {
            // Both coordinates at 0 are treated as no stored point, so the current location is
            // used as for a new pick.
            if (address.latitude == 0 && address.longitude == 0) {
                LeaLocation leaLocation = LeaAnder.instance().leaLocation;
                if (leaLocation == null) return;
                latLng = new LatLng(leaLocation.lat, leaLocation.lng);
            } else {
                // A stored point goes through LatLngTransformUtils.Latlng84_To_Gcj02 before
                // display, and saving sends the chosen point through gcj_To_84.
                double[] latlngs = LatLngTransformUtils.Latlng84_To_Gcj02(address.latitude, address.longitude);
                latLng = new LatLng(latlngs[0], latlngs[1]);
            }
        }
        loactionLatLng = latLng;
        origionLocationMarker();
        addCenterMarker(loactionLatLng);
    }

    private void addCenterMarker(LatLng origin) {
        // The center marker starts at the given point, carries it as its object and is draggable;
        // camera stops later pin it to the map center.
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_create_fence_hand_location);
        MarkerOptions markerOption = new MarkerOptions()
                .icon(bitmap)
                .position(origin)
                .draggable(true);
        centerMarker = aMap.addMarker(markerOption);
        centerMarker.setDraggable(true);
        centerMarker.setObject(origin);
        centerMarker.setSnippet("Location");

        // The flag is set before the camera move so the first camera stop already repositions this
        // marker; the move uses a fixed zoom of 14 with no tilt or bearing.
        isFirstLocation = true;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(origin, 14, 0, 0));
        changeCamera(cameraUpdate);
    }

    /**
     * Marks the device location with a non-draggable icon, separate from the center marker;
     * nothing is added when there is no location.
     */
    private void origionLocationMarker() {
        LeaLocation location = LeaAnder.instance().leaLocation;
        if (location != null) {
            LatLng origin = new LatLng(location.lat, location.lng);
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions()
                    .icon(bitmap)
                    .position(origin)
                    .draggable(false);
            orgMarker = aMap.addMarker(markerOption);
        }
    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Called when a camera animation or a drag ends. It repositions the center marker. Unless the
     * code started the move itself, it then bounces the marker and restarts a reverse-geocode
     * query at the new target.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (isFirstLocation) {
            if (centerMarker != null) {
                Point leaPoint = AmapUtils.getMapCenterPoint(aMap, cameraPosition.target);
                centerMarker.setPositionByPixels(leaPoint.x, leaPoint.y);
            }
        }
        if (isMapMove){
            LatLng latLng = cameraPosition.target;
            startJumpAnimation(centerMarker);
            isRegeocode = true;
            isBegin = true;
            if (!isSelectPoi)
                begeinFresh(latLng);
            // Both flags are cleared here, so each suppression set by list taps or search picks
            // covers only one camera stop.
            isSelectPoi = false;
        }
        isMapMove = true;
    }

    /**
     * Animates the marker toward a point 80dp above it on screen; the projection turns that screen
     * offset into a map coordinate.
     */
    public void startJumpAnimation(final Marker marker) {
        if (marker != null) {
            //根据屏幕距离计算需要移动的目标点
            final LatLng latLng = marker.getPosition();
            Point point = aMap.getProjection().toScreenLocation(latLng);
            point.y -= ScreenUtils.dp2px(activity, 80);
            LatLng target = aMap.getProjection()
                    .fromScreenLocation(point);
            //使用TranslateAnimation,填写一个需要移动的目标点
            Animation animation = new com.amap.api.maps.model.animation.TranslateAnimation(target);
            // Progress rises to 0.5 and falls back to 0, so the marker goes up about half of the
            // 80dp and returns to where it started. At input 0.25 the value is 0.5 - 2*0.0625 =
            // 0.375; at 0.75 it is 0.5 - sqrt(0.25*0.75) ≈ 0.067.
            animation.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // 模拟重加速度的interpolator
                    if (input <= 0.5) {
                        return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
                    } else {
                        return (float) (0.5f - Math.sqrt((input - 0.5f) * (1.5f - input)));
                    }
                }
            });
            //整个移动所需要的时间
            animation.setDuration(600);
            animation.setAnimationListener(this);
            //设置动画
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

    /**
     * Toolbar save: a new pick (null address) goes through the confirm dialog, an address with
     * zero coordinates is created, and any other address is updated by its id.
     */
    @Override
    public void rightTextClick() {
        if (selectPoi == null) {
            toastError("请选择收藏点");
        } else {
            LatLng latLng = new LatLng(selectPoi.lat, selectPoi.lng);
            if (address == null) {
                ConfirmAddressLoveDialog.createDialog(activity).setContent(this, latLng, selectPoi.address).show();
            } else {
                if (address.latitude == 0 && address.longitude == 0) {
                    addMakerAddress(latLng, selectPoi.address);
                } else {
                    editorMakerAddress(latLng, selectPoi.address, address.id);
                }
            }
        }
    }


    /**
     * Sends the point as a create request using PUT with the session token header and a fixed
     * name. The reply goes to addListener, and any exception while building the request goes to
     * createFialedAddress.
     */
    public void addMakerAddress(LatLng latLng, String address) {
        try {
            double[] gps_84 = LatLngTransformUtils.gcj_To_84(latLng.latitude, latLng.longitude);
            String url = HttpServer.AddPoi();
            Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "家");
            jsonObject.put("latitude", gps_84[0]);
            jsonObject.put("longitude", gps_84[1]);
            jsonObject.put("address", address);
            String content = jsonObject.toString();
            request.setDefineRequestBodyForJson(content);
            CallServer.getRequestInstance().add(activity, 0, request, addListener, true, true, "保存中...");
        } catch (Exception e) {
            createFialedAddress(null);
        }
    }

    /**
     * Same body as addMakerAddress, but the URL carries the id of the entry being edited and the
     * reply goes to editorListener.
     */
    public void editorMakerAddress(LatLng latLng, String address, String id) {
        try {
            double[] gps_84 = LatLngTransformUtils.gcj_To_84(latLng.latitude, latLng.longitude);
            String url = HttpServer.UpdatePoi(id);
            Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "家");
            jsonObject.put("latitude", gps_84[0]);
            jsonObject.put("longitude", gps_84[1]);
            jsonObject.put("address", address);
            String content = jsonObject.toString();
            request.setDefineRequestBodyForJson(content);
            CallServer.getRequestInstance().add(activity, 0, request, editorListener, true, true, "保存中...");
        } catch (Exception e) {
            createFialedAddress(null);
        }
    }

    /**
     * Only a 201 status counts as success, and replies to HEAD requests are not acted on; any
     * other status or a transport failure goes to createFialedAddress.
     */
    private HttpListener<String> addListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 201) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    createSuccessAddress(null);
                }
            } else {
                createFialedAddress(null);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            createFialedAddress(null);
        }
    };

    /**
     * Applies the same 201-only rule to update replies.
     */
    private HttpListener<String> editorListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 201) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    createSuccessAddress(null);
                }
            } else {
                createFialedAddress(null);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            createFialedAddress(null);
        }
    };


    /**
     * Posts the selected item on the default EventBus for any subscriber, then closes the screen;
     * the marker argument is not used.
     */
    @Override
    public void createSuccessAddress(Marker marker) {
        EventAddressPoi eventAddressPoi = new EventAddressPoi();
        eventAddressPoi.poi = selectPoi;
        EventBus.getDefault().post(eventAddressPoi);
        finish();
    }

    @Override
    public void createFialedAddress(Marker marker) {

    }


    ////////////////////////////////////Other//////////////////////////////////////////

    public static void hideInputMethod(Activity activity) {
        // Uses the same toggle call as openKeyboard, so the keyboard is flipped from its current
        // state rather than always hidden.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Each lifecycle callback is forwarded to the map view after super, as TextureMapView needs to
     * manage its rendering and resources.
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
}
