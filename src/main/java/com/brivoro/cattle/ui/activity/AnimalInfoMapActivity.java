/*
 * Shows one tracked animal's detail screen: a map positioned on its last fix, its profile fields,
 * a horizontal photo wall and two activity-chart tabs. Everything starts from the DeviceBean in
 * the intent, which triggers three loads: the device record, whose handler chains to the bio
 * record, and a fence lookup on a background task. The bio record's image ids fill the shared ids
 * list, which drives the photo grid, the header image and the image downloads. Picked photos are
 * uploaded one at a time by PublishPicture, and each upload posts to mHandler, which re-fetches
 * the bio with questImage set so only the photo wall is redrawn. EventBus events from other
 * screens trigger the same re-fetches, and ids, together with its add-photo placeholder entry and
 * IMG_COUNT, limits how many photos can be picked.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.picker.Load;
import cc.dagger.photopicker.picker.PhotoFilter;
import cc.dagger.photopicker.picker.PhotoSelectBuilder;
import cc.dagger.photopicker.utils.UILImageLoader;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.PoiItem;
import com.bumptech.glide.Glide;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventBio;
import com.brivoro.cattle.event.EventDeleteBio;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.event.EventOdbaLineTime;
import com.brivoro.cattle.event.EventOdbaTime;
import com.brivoro.cattle.event.EventShowTips;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.AnimalWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.FenceDeviceTask;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterPhotoGrid;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.rangeodba.RangeOdbaDotFragment;
import com.brivoro.cattle.ui.fragment.rangeodba.RangeOdbaLineFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.MapScrollView;
import com.brivoro.cattle.ui.widgets.NoScrollViewPager;
import com.brivoro.cattle.ui.widgets.dialog.vp.DialogChartTipsWarn;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.BitMapUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.SDCardUtils;
import com.elbelix.library.bean.GroupBean;
import com.elbelix.library.slidingtab.CommonTabLayout;
import com.elbelix.library.slidingtab.entity.TabEntity;
import com.elbelix.library.slidingtab.listener.CustomTabEntity;
import com.elbelix.library.slidingtab.listener.OnTabSelectListener;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity serves as its own toolbar, fence-task, scroll, map-camera, pager and tab listener,
 * so each callback below is reached through one of these interfaces.
 */
public class AnimalInfoMapActivity extends BaseActivity implements ToolBarClick, FenceDeviceTask.IFenceDeviceTask, MapScrollView.ScrollViewListener, AMap.OnCameraChangeListener,ViewPager.OnPageChangeListener, OnTabSelectListener {

    public static final String TAG = "[AnimalInfoActivity.class]";
    /**
     * Directory in which picked photos are looked up by picture name; onActivityResult and
     * PublishPicture both build file paths from it.
     */
    private static final String path = SDCardUtils.PHOTOPATHFOM;
    /**
     * Index of the selected chart tab (0 is the line fragment, 1 the dot fragment); it decides
     * which incoming ODBA date is written to tv_chart_date.
     */
    private int curposition = 0;

    // header
    private LinearLayout ll_header;
    private TextView tv_space;

    // map
    private TextureMapView mapView;
    private AnimalWinAdapter infoWinAdapter;

    // info
    private DeviceBean deviceBean;
    private TextView tv_chart_date;
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private String[] mTitles = {"活动分析","实时数据"};
    /**
     * Last date posted for each tab, kept so that switching tabs can show it at once instead of
     * waiting for a new event.
     */
    private String time0 = "";
    private String time1 = "";


    private LinearLayout ll_state_time;  // 发情标记
    private ImageView img_state;         // 状态图标
    private TextView tv_state;
    private TextView tv_state_time;
    private RoundedImageView img_header;
    private TextView tv_bio_age;
    private TextView tv_bio_weight;
    private TextView tv_device_species; // 品种
    private TextView tv_bio_remark;

    private TextView tv_group_name;
    private TextView tv_fence_name;

    private MapScrollView scrollView;
    // view pager
    private NoScrollViewPager vp_range;
    private AdapterScrollPagerFragment adapterViewPager;

    private CommonTabLayout mTabLayout;

    private ArrayList<BaseFragment> fragments;


    // rangeODBA
    private RangeOdbaLineFragment rangeOdbaLineFragment;
    private RangeOdbaDotFragment rangeOdbaDotFragment;


    private Request<String> request;

    /**
     * Only a 200 response to a non-HEAD request reaches handleData; failures are ignored, so the
     * screen keeps showing the intent's data.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            if (responseCode == 200
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonStr = response.get();
                handleData(jsonStr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };



    /**
     * An empty 200 body is rendered as a fresh BioBean instead of being parsed, so the profile
     * views still get filled.
     */
    private HttpListener<String> httpBioListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            if (responseCode == 200
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonStr = response.get();
                if(jsonStr.isEmpty()){
                    initBioView(new BioBean());
                }else{
                    handleBioData(jsonStr);
                }
            }


        }
        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };


    /**
     * Image ids from the bio record in server order, followed by the placeholder entry while there
     * are fewer than three; the grid adapter, the preview intent and the downloads all read this
     * one list.
     */
    private ArrayList<String> ids = new ArrayList<>();

    private BioBean bioBean = null;
    private GridView gridView;
    /**
     * True when a bio re-fetch only needs to refresh the photo wall, after an upload or a delete;
     * clickBio resets it so that a device refresh also redraws the profile text.
     */
    private boolean questImage = false;
    private AdapterPhotoGrid adapter = null;

    /**
     * Stays empty until successFence replaces it, so before the fence task returns the fence row
     * only shows a toast.
     */
    private ArrayList<FenceBean> fences = new ArrayList<>();

    /**
     * Must run before initData, which uses mTabLayout, vp_range and mapView found here;
     * mapView.onCreate has to receive savedInstanceState before initMap calls getMap.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {

        setContentView(R.layout.activity_animal_info_map);
        setToolBar();
        // The offline-map cache directory is set before mapView.onCreate runs below.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        ll_state_time = (LinearLayout) findViewById(R.id.ll_state_time);
        ll_state_time.setVisibility(View.GONE);

        img_state = (ImageView) findViewById(R.id.img_state);
        img_state.setImageResource(R.drawable.icon_animal_state_normal);

        tv_state = (TextView) findViewById(R.id.tv_state);

        tv_state_time = (TextView) findViewById(R.id.tv_state_time);

        img_header = (RoundedImageView) findViewById(R.id.img_header);

        tv_bio_age = (TextView) findViewById(R.id.tv_bio_age);
        tv_bio_weight = (TextView) findViewById(R.id.tv_bio_weight);
        tv_device_species = (TextView) findViewById(R.id.tv_device_species);
        tv_bio_remark = (TextView) findViewById(R.id.tv_bio_remark);

        tv_group_name = (TextView) findViewById(R.id.tv_group_name);
        tv_fence_name = (TextView) findViewById(R.id.tv_fence_name);


        findViewById(R.id.ll_basic_info).setOnClickListener(this);
        findViewById(R.id.rl_device_group).setOnClickListener(this);
        findViewById(R.id.rl_device_fence).setOnClickListener(this);
        findViewById(R.id.rl_device).setOnClickListener(this);
        findViewById(R.id.rl_analysis).setOnClickListener(this);

        // 照片墙
        gridView = (GridView) findViewById(R.id.grid);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Grid items are strings, and the placeholder string marks the add-photo cell
                // instead of a real image.
                String param = (String) adapterView.getItemAtPosition(i);

                if (param.equals("QUREX1BJQ19JQ09O12")) {
                    pickImage();
                } else {
                    // Builds the preview list without the placeholder, which is always appended
                    // last while fewer than three ids exist.
                    ArrayList<String> cc = new ArrayList<>();
                    // For example, ids [a, P] copies [a]; [a, b, P] reaches the contains branch
                    // and copies [a, b]; [a, b, c] has no placeholder and copies all three.
                    if(ids.size() < 3){
                        for (int c = 0; c < ids.size()-1; c++) {
                            cc.add(ids.get(c));
                        }
                    } else {
                        if(ids.contains("QUREX1BJQ19JQ09O12") ){
                            for (int c = 0; c < ids.size() -1; c++) {
                                cc.add(ids.get(c));
                            }
                        }else {
                            for (int c = 0; c < ids.size(); c++) {
                                cc.add(ids.get(c));
                            }
                        }
                    }

                    Intent intent = new Intent(activity, PicScanActivity.class);
                    intent.putExtra("photo_preview_paths", cc);
                    // Because the placeholder sits last, a tapped image's grid position equals its
                    // index in cc.
                    intent.putExtra("photo_preview_current_item", i);
                    intent.putExtra("photo_preview_camel", deviceBean.id);

                    startActivity(intent);
                }
            }
        });


        mapView = (TextureMapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        ll_header = (LinearLayout) findViewById(R.id.ll_header);
        tv_space = (TextView) findViewById(R.id.tv_space);
        scrollView = (MapScrollView) findViewById(R.id.scrollView);
        scrollView.setScrollViewListener(this);


        // Registered here and unregistered in onDestroy; the subscribers below read deviceBean,
        // which is only set in initData.
        EventBus.getDefault().register(this);
        vp_range = (NoScrollViewPager) findViewById(R.id.vp_range);
        mTabLayout = (CommonTabLayout) findViewById(R.id.mTabLayout);
        tv_chart_date = (TextView) findViewById(R.id.tv_chart_date);

    }

    /**
     * Stores the line tab's date in time0 and shows it only while tab 0 is selected.
     */
    @Subscribe
    public void onEventOdbaLineTime(EventOdbaLineTime event){
        if(curposition == 0){
            tv_chart_date.setText(event.time);
        }
        time0 = event.time;
    }
    /**
     * Same as the line-tab handler, but for the dot tab, time1 and tab 1.
     */
    @Subscribe
    public void onEventOdbaTime(EventOdbaTime event){
        if(curposition == 1){
            tv_chart_date.setText(event.time);
        }
        time1 = event.time;
    }
    /**
     * Nothing loads without the intent extra, and deviceBean then stays null. initRange needs
     * deviceBean.id, and initMap must come before addMarkersToMap because that method uses aMap.
     */
    @Override
    protected void initData() {
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), deviceBean.nickname, "", getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
            initRange();
            initMap();
            addMarkersToMap(deviceBean);
            getDeviceInfo(deviceBean.id);
            getDeviceFence(deviceBean.id);
        }

    }
    /**
     * The tabs and fragments are added in the same order, so a tab index equals a pager index,
     * which onTabSelect relies on.
     */
    private void initRange(){
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], R.drawable.icon_arrow_animal,R.drawable.icon_arrow_animal));
        }

        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(this);

        fragments = new ArrayList<>();

        rangeOdbaLineFragment = RangeOdbaLineFragment.newInstance(deviceBean.id);
        fragments.add(rangeOdbaLineFragment);
        rangeOdbaDotFragment = RangeOdbaDotFragment.newInstance(deviceBean.id);
        fragments.add(rangeOdbaDotFragment);

        adapterViewPager = new AdapterScrollPagerFragment(getSupportFragmentManager(),fragments);
        // Swiping is turned off, so the page changes only through onTabSelect and stays in step
        // with curposition.
        vp_range.setNoScroll(true);
        vp_range.setOffscreenPageLimit(0);
        vp_range.setAdapter(adapterViewPager);
        vp_range.setOnPageChangeListener(this);
    }
    /**
     * Fills the header rows from the device record; it is called again after every device
     * re-fetch.
     */
    private void setView(DeviceBean deviceBean) {
        // header
        if (StringUtils.isEmpty(deviceBean.room_name)) {
            tv_group_name.setText("未分组");
        } else {
            // An empty room name falls back to a fixed label.
            tv_group_name.setText("" + deviceBean.room_name);
        }
        // Always set, although the row is visible only for the state chosen below.
        tv_state_time.setText(DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at));
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), deviceBean.nickname, "", getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);

        // A survive value of 6 switches to the alternate state icon and label and reveals the
        // state-time row; every other value shows the normal state.
        if (deviceBean.survive == 6) {
            img_state.setImageResource(R.drawable.icon_animal_state_love);
            tv_state.setText("发情");
            ll_state_time.setVisibility(View.VISIBLE);
        } else {
            img_state.setImageResource(R.drawable.icon_animal_state_normal);
            tv_state.setText("正常");
            ll_state_time.setVisibility(View.GONE);
        }

    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "", "", getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
        setToolbarClick(this);
    }

    /**
     * Each row builds its own intent; rows that open no new screen leave it null, so nothing is
     * started for them.
     */
    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_basic_info:
                intent = new Intent(activity, BioEditActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
            case R.id.rl_device_group:

                // Without a room id, the distribute screen opens so one can be assigned; otherwise
                // the group's device list opens with a GroupBean built from the room id and name.
                if (deviceBean.room_id.isEmpty()) {
                    intent = new Intent(activity, DeviceDistributeActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                } else {
                    GroupBean item = new GroupBean();
                    item.id = deviceBean.room_id;
                    item.room_name = deviceBean.room_name;
                    intent = new Intent(activity, GroupDevicesActivity.class);
                    intent.putExtra("ActionRequest-DATA", item);

                }
                break;

            case R.id.rl_device_fence:

                // Fences come only from FenceDeviceTask. Until it succeeds with at least one
                // fence, the row shows a toast.
                if (fences.size() > 0) {
                    intent = new Intent(activity, FenceMapActivity.class);
                    intent.putExtra("[FenceMapActivity.class]", fences);
                    intent.putExtra("FormDeviceDetailsToFence", true);
                }else{
                    com.brivoro.cattle.utils.T.bottomToast(activity,"未绑定牧场，请去牧场页面绑定");
                }

                break;
            case R.id.rl_device:
                // The device row reuses the toolbar map icon's handler, including its no-position
                // check.
                rightImgClick();
                break;
            case R.id.rl_analysis:
                intent = new Intent(activity, AnalysisDataActivity.class);
                intent.putExtra("[AnalysisDataActivity]", deviceBean);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * A GET with the token header whose response goes to httpListener and then handleData. It
     * shares the request field with getBioLogical, so the field holds whichever request was
     * created last.
     */
    private void getDeviceInfo(String id) {
        String url = HttpServer.GetDeviceById(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * A parse error or a null bean leaves the current deviceBean untouched; on success the new
     * bean replaces it and both the bio fetch and the header refresh follow.
     */
    private void handleData(String content) {
        try {
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean bean = JSONUtils.getAnimalDevice(jsonObject);
            if (bean != null) {
                deviceBean = bean;
                clickBio(deviceBean);
            }
        } catch (Exception e) {
        }


    }
    /**
     * Resets questImage so the bio response redraws the profile text as well as the grid.
     */
    private void clickBio(DeviceBean deviceBean){
        questImage = false;
        getBioLogical(deviceBean.id);
        setView(deviceBean);
    }
    /**
     * Adds the placeholder before the response arrives, so the grid keeps an add cell even when
     * the bio has no images.
     */
    private void getBioLogical(String id) {
        if(ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")){
            ids.add("QUREX1BJQ19JQ09O12");
        }

        String url = HttpServer.GetCamelBioByDevice(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpBioListener, false, false);
    }


    /// 牲畜的详细信息
    private void handleBioData(String content) {
        // Copies each optional field into a fresh BioBean and defaults any that are absent. The id
        // is read with getString, so a missing id throws, the exception is only printed, and
        // nothing is rendered.
        try {
            bioBean = new BioBean();
            JSONObject jsonObject = JSON.j().baseparse(content);
            String id = jsonObject.getString("id");
            bioBean.id = id;
            String device_id = "";
            if (jsonObject.has("device_id")) {
                device_id = jsonObject.getString("device_id");

            }
            bioBean.device_id = device_id;

            String uuid = "";
            if (jsonObject.has("uuid")) {
                uuid = jsonObject.getString("uuid");
            }
            bioBean.uuid = uuid;


            String nickname = "";
            if (jsonObject.has("nickname")) {
                nickname = jsonObject.getString("nickname");
            }
            bioBean.nickname = nickname;

            String birth_date = "";
            if (jsonObject.has("birth_date")) {
                birth_date = jsonObject.optString("birth_date");
            }
            bioBean.birth_date = birth_date;


            // -4 marks a missing gender, and initBioView checks for exactly this value.
            int gender = -4;
            if (jsonObject.has("gender")) {
                gender = jsonObject.optInt("gender");
            }
            bioBean.gender = gender;

            int weight = 0;
            if (jsonObject.has("weight")) {
                weight = jsonObject.optInt("weight");
            }
            bioBean.weight = weight;

            int height = 0;
            if (jsonObject.has("height")) {
                height = jsonObject.optInt("height");
            }
            bioBean.height = height;


            int bust = 0;
            if (jsonObject.has("bust")) {
                bust = jsonObject.optInt("bust");
            }
            bioBean.bust = bust;

            int cannon = 0;
            if (jsonObject.has("cannon")) {
                cannon = jsonObject.optInt("cannon");
            }
            bioBean.cannon = cannon;

            String coat_color = "";
            if (jsonObject.has("coat_color")) {
                coat_color = jsonObject.optString("coat_color");
            }
            bioBean.coat_color = coat_color;


            String description = "";
            if (jsonObject.has("description")) {
                description = jsonObject.getString("description");
            }
            bioBean.description = description;

            String sn = "";
            if (jsonObject.has("sn")) {
                sn = jsonObject.getString("sn");
            }
            bioBean.sn = sn;

            int mark = 0;
            if (jsonObject.has("mark")) {
                mark = jsonObject.getInt("mark");
            }
            bioBean.mark = mark;


            int species = 0;
            if (jsonObject.has("species")) {
                species = jsonObject.getInt("species");
            }
            bioBean.species = species;

            // isNull is true both for a missing key and for a JSON null, and in either case ids
            // keeps its previous contents and IMG_COUNT is not updated. A present array replaces
            // ids wholesale, and its first entry becomes the header image.
            boolean bb = jsonObject.isNull("images");
            if (!bb) {
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                    ids.clear();
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ids.add(jsonArray.getString(i));
                        }
                        setHeaderImg( deviceBean.id,jsonArray.getString(0));
                    }

                    // Counted before the placeholder is appended, so the value equals the server's
                    // image count. One image gives IMG_COUNT 1, and pickImage then allows two
                    // more.
                    IMG_COUNT = ids.size();
            }

            // With three server images no add cell is appended, so no more photos can be picked
            // from the grid.
            if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) {
                ids.add("QUREX1BJQ19JQ09O12");
            }
            // A size of 1 after the append means only the placeholder remains, that is, there are
            // no photos, so the header shows the default drawable.
            if (ids.size() == 1) {
                img_header.setImageResource(R.drawable.icon_add_cattle);
            }
            initBioView(bioBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Glide receives the token as a URL-encoded query parameter rather than the header the NoHttp
     * requests use; the same drawable serves as placeholder and error image.
     */
    private void setHeaderImg( String deviceId,String id){
        String url = HttpServer.DownloadIMGFileNew(deviceId, id);
        String newURL = url + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
        Glide.with(activity)
                .load(newURL)
                .error(R.drawable.icon_add_cattle)
                .placeholder(R.drawable.icon_add_cattle)
                .into(img_header);
    }

    /**
     * Runs in two modes: photo-wall only when questImage is set, otherwise the profile text
     * followed by the same grid refresh.
     */
    private void initBioView(BioBean bioBean) {

        if(questImage){ // 点击牲畜头像的图片墙
            if (ids.size() > 0) {
                setGridView();
                for (int i = 0; i < ids.size(); i++) {
                    // Fetches or reuses each id's image; the third argument becomes the download
                    // listener's what value.
                    requestImage(deviceBean.id,ids.get(i),i+i);
                }
            }


        }else { // 设置牲畜详细信息
            if (!bioBean.nickname.isEmpty()) {

            }
            if (bioBean.height != 0) {

            }
            if (bioBean.gender != -4) {
                switch (bioBean.gender) {
                    case 0:

                        break;
                    case 1:

                        break;
                }
            }

            if (bioBean.weight != 0) {

            }
            if (!bioBean.birth_date.isEmpty()) {

            }
            if (bioBean.bust != 0) {

            }
            if (bioBean.cannon != 0) {

            }
            if (!bioBean.coat_color.isEmpty()) {

            }

            // The remark is overwritten only by a non-empty description, so an empty one leaves
            // the text already shown.
            if (!bioBean.description.isEmpty()) {
                tv_bio_remark.setText(bioBean.description);
            }

            // Weight is always shown, as 0 kg when the field was absent.
            tv_bio_weight.setText(bioBean.weight + "  kg");

            // The age text is derived from the birth date by DateUtils; the default string
            // resource is used when the date is missing.
            if (bioBean.birth_date.isEmpty()) {
                tv_bio_age.setText(activity.getResources().getString(R.string.default_value));
            } else {
                tv_bio_age.setText(DateUtils.getBirthDayTips(bioBean.birth_date));
            }
            // Maps the numeric species code to display text through StringUtils.
            tv_device_species.setText(StringUtils.getCattleSpecies(bioBean.species));

            if (ids.size() > 0) {
                setGridView();
                for (int i = 0; i < ids.size(); i++) {
                    requestImage(deviceBean.id,ids.get(i),i+i);
                }
            }
        }
    }

    /**
     * Lays the grid out as a single horizontal row, sized from the number of ids rather than from
     * the screen width.
     */
    private void setGridView() {
        int size = ids.size();
        int length = 60;
        DisplayMetrics dm = new DisplayMetrics();
        android.view.Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        float density = dm.density;
        // Each item takes 60 dp plus 10 dp of spacing. Three ids at density 2 give 3 × 70 × 2 =
        // 420 px of width and a 120 px column.
        int gridviewWidth = (int) (size * (length + 10) * density);
        int itemWidth = (int) (length * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
        gridView.setColumnWidth(itemWidth); // 设置列表项宽

        gridView.setStretchMode(GridView.NO_STRETCH);
        // Setting one column per id keeps every item in a single row.
        gridView.setNumColumns(size); // 设置列表项数量

        // A new adapter is created over the shared ids list each time. requestImage notifies this
        // adapter, so setGridView must run before the downloads start, which initBioView ensures.
        adapter = new AdapterPhotoGrid(activity, deviceBean.id,ids, false);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Runs on the thread-pool executor; results come back through successFence or failedFence.
     */
    private void getDeviceFence(String device_id) {
        FenceDeviceTask fenceDeviceTask = new FenceDeviceTask(this, device_id);
        fenceDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void successFence(ArrayList<FenceBean> fences) {
        // Replaces the list wholesale and labels the row bound or not bound according to its size.
        this.fences = fences;
        if (fences.size() > 0) {
            tv_fence_name.setText("已绑定");
        } else {
            tv_fence_name.setText("未绑定");
        }
    }

    @Override
    public void failedFence() {

    }


    @Override
    public void leftImgClick() {
        finish();
    }

    /**
     * A latitude or longitude of -1 is treated as having no position, which shows a toast instead
     * of opening the map.
     */
    @Override
    public void rightImgClick() {
        Intent intent = null;
        if (deviceBean.latitude != -1 && deviceBean.longitude != -1) {
            intent = new Intent(activity, MapDetailActivity.class);
            intent.putExtra("ActionRequest-DATA", deviceBean);
        } else {
            toastError("设备已经进入盲区");
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void rightTextClick() {

    }

    /**
     * Shows a rationale dialog; only its OK button triggers the system permission request, and
     * cancel just closes it. No result is handled in this class, so the user taps the add cell
     * again after granting.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(rationale)
                .setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(R.string.permission_dialog_cancel, null)
                .create().show();
    }


    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    /**
     * Set to null before the picker opens and filled in onActivityResult; null means there is
     * nothing to count or upload.
     */
    private ArrayList<String> mSelectPath;

    /**
     * On API 16 and above the storage read permission is checked first; without it, only the
     * rationale dialog appears.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            mSelectPath = null;
            PhotoPicker.init(new UILImageLoader(activity), null);
            Load load = PhotoPicker.load()
                    .showCamera(true)
                    .filter(PhotoFilter.build()
                            .showGif(false)
                            .minSize(1))
                    .gridColumns(3);

            // The pick limit is three minus the photos already attached; with IMG_COUNT 2, one
            // more can be chosen.
            PhotoSelectBuilder builder = load.multi().maxPickSize(3 - IMG_COUNT).selectedPaths(mSelectPath);
            builder.start(activity);
        }
    }
    /**
     * Target paths of the selected photos under the photo directory, rebuilt on every accepted
     * pick.
     */
    private ArrayList<String> paths_ = new ArrayList<>();
    /**
     * Number of attached photos: set from the server in handleBioData and increased when a
     * selection comes back, before its upload finishes.
     */
    private int IMG_COUNT = 0;
    /**
     * Created together with the activity on the main thread, so handleMessage runs there; the
     * upload task posts to it after each file so the photo wall can be re-fetched safely.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            questImage = true;
            getBioLogical(deviceBean.id);
        }
    };
    /**
     * Request code 201 with RESULT_OK reads the selection from "select_result", resizes each file
     * through BitMapUtils, logging and skipping any IOException, and records target paths. The
     * wait dialog covers this loop.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            mWaitDialog.show();
            // @params mSelectPaths 已选图片list集合
            mSelectPath = data.getStringArrayListExtra("select_result");
            for (int i = 0; i < mSelectPath.size(); i++) {
                try {
                    BitMapUtils.revitionImageSize(mSelectPath.get(i));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            paths_.clear();
            for (int i = 0; i < mSelectPath.size(); i++) {
                String url = path + "/" + StringUtils.getPicName(mSelectPath.get(i));
                paths_.add(url);
            }
            mWaitDialog.hide();
        }
        // Runs for any result. Because pickImage cleared mSelectPath, a cancelled pick adds
        // nothing to IMG_COUNT and starts no upload.
        if(mSelectPath != null) {
            IMG_COUNT += mSelectPath.size();
            if (mSelectPath.size() > 0) {
                uploadImage(deviceBean.id);
            }
        }
    }


    /**
     * Starts PublishPicture on the thread pool with the current selection, for the device id
     * passed in.
     */
    private void uploadImage(String id){
        if(mSelectPath.size() > 0){
            PublishPicture picture = new PublishPicture(id,mSelectPath);
            picture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Uploads the selected photos one by one, then reports the outcome on the main thread.
     */
    public class PublishPicture extends AsyncTask<Void, Void, String> {
        private ArrayList<String> paths;
        private String bioId = "";
        public PublishPicture(String bioId,ArrayList<String> paths) {
            this.bioId = bioId;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Any result other than "OK" shows a toast; EventBio is posted in either case.
            if (!"OK".equals(result)) {
                toastError("图片上传失败");
            }
            EventBus.getDefault().post(new EventBio());
            super.onPostExecute(result);
        }
        @Override
        protected String doInBackground(Void... params) {


            // The result stays "NO" unless every file is sent without an IOException; the first
            // failure leaves the loop and skips the remaining files.
            String result = "NO";
            String boundary = "*****";
            int bufferSize;
            byte[] buffer;

            // 任一图片上传失败即停止，返回 "NO"
            try {
                for (int i = 0; i < paths.size(); i++) {
                    // 本地  图片路径
                    String imgPath = SDCardUtils.PHOTOPATHFOM + "/" + StringUtils.getPicName(paths.get(i));
                    // The file is read from the photo directory under its picture name, the same
                    // path onActivityResult records in paths_, and the upload URL uses that same
                    // name.
                    String fileName = StringUtils.getPicName(paths.get(i));

                    String url_ = HttpServer.UploadBioImage(bioId,fileName);
                    URL url = new URL(url_);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);

                    // Each file is sent in its own PUT connection carrying the token header.
                    con.setRequestMethod("PUT");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    String token = CamelApp.mInstance.token();
                    con.setRequestProperty("X-Druid-Authentication", token);
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                            + boundary);
                    DataOutputStream ds = null;
                    FileInputStream fStream = null;
                    InputStream is = null;
                    try {
                    ds = new DataOutputStream(con.getOutputStream());

                    fStream = new FileInputStream(imgPath);


                    // Copies the file's raw bytes to the request body 1 KB at a time.
                    bufferSize = 1024;

                    buffer = new byte[bufferSize];

                    int length = -1;
                    while ((length = fStream.read(buffer)) != -1) {
                        ds.write(buffer, 0, length);
                    }
                    fStream.close();
                    ds.flush();


                    int ch;

                    int code = con.getResponseCode();
                    con.getResponseMessage();

                    // 201 reads the normal response stream and any other code reads the error
                    // stream; either body is only logged, so the code alone does not change the
                    // result.
                    if (code == 201) {
                        is = con.getInputStream();
                    } else {
                        is = con.getErrorStream();
                    }
                    StringBuffer b = new StringBuffer();
                    if (is != null) {
                        while ((ch = is.read()) != -1) {
                            b.append((char) ch);
                        }
                    }


                    ds.close();
                    Log.i("OK", b.toString());

                    // Posted after each file, so the photo wall refreshes once per uploaded photo.
                    mHandler.sendEmptyMessage(1);
                    } finally {
                        try {
                            if (fStream != null) {
                                fStream.close();
                            }
                        } finally {
                            try {
                                if (ds != null) {
                                    ds.close();
                                }
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } finally {
                                    con.disconnect();
                                }
                            }
                        }
                    }
                }
                // Reached only after the loop has finished every path.
                result = "OK";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return result;
        }
    }


    // down-load image
    String path_ = SDCardUtils.DOWNLOADPHOTO;
    private DownloadRequest mDownloadRequest;
    /**
     * Images are cached as path_/urlId. An existing file only triggers a grid refresh; otherwise
     * the image is downloaded with the token header into path_ under urlId, and the listener
     * refreshes the grid when it finishes.
     */
    private void requestImage(String deviceId,String urlId,int what) {

        String filePath = path_ + "/" + urlId;
        File file = new File(filePath);
        if (file.exists()) {
            Uri.fromFile(new File(filePath));
            adapter.notifyDataSetChanged();
        } else {
            String url = HttpServer.DownloadIMGFileNew(deviceId,urlId);
            mDownloadRequest = NoHttp.createDownloadRequest(url, path_, urlId, false, true);
            mDownloadRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getDownloadInstance().add(0, mDownloadRequest, new MyDownFileListener(what));
        }
    }

    /**
     * Only onFinish touches the UI, by refreshing the grid adapter; the other callbacks just
     * record the what value in arg.
     */
    public class MyDownFileListener implements DownloadListener {
        public int arg = 0;

        public MyDownFileListener(int what) {
            arg = what;
        }

        @Override
        public void onDownloadError(int what, Exception exception) {

            arg = what;
        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {

            arg = what;

        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {

        }

        @Override
        public void onFinish(int what, String filePath) {
            Uri.fromFile(new File(filePath));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancel(int what) {

            arg = what;
        }
    }


    /**
     * A deleted photo triggers a photo-wall-only bio re-fetch.
     */
    @Subscribe
    public void onEventDeleteBio(EventDeleteBio eventDeleteBio) {
        questImage = true;
        getBioLogical(deviceBean.id);
    }

    
    /**
     * An edited device is re-fetched in full, which also redraws the header and profile.
     */
    @Subscribe
    public void onEventEditBio(EventDeviceUpdate eventBio) {
        getDeviceInfo(deviceBean.id);
    }


    /**
     * A group assignment elsewhere also re-fetches the device, so the group row updates.
     */
    @Subscribe
    public void onEventDistribute(EventDistribute distribute) {
        getDeviceInfo(deviceBean.id);
    }


    @Subscribe
    public void onEventShowTips(EventShowTips event){
        // Shows the chart tips dialog each time the event arrives.
        new DialogChartTipsWarn(activity).show();
    }


    /////////////////////////////////////////////////////

    private AMap aMap;
    private MarkerOptions markerOption;
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Obtains and configures the map only once, even if called again.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }


    /**
     * The info-window callbacks take the DeviceBean from the first element of the marker's object
     * list, which centerMarker always puts first.
     */
    private void setUpMap() {
        infoWinAdapter = new AnimalWinAdapter(new AnimalWinAdapter.IWindowClick() {
            @Override
            public void clickNavi(Marker marker) {
                ArrayList<Object> beans = (ArrayList<Object>) marker.getObject();
                DeviceBean deviceBean = (DeviceBean) beans.get(0);
                Intent intent = new Intent(activity, NaviMapActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
            }

            @Override
            public void clickTracker(Marker marker) {
                ArrayList<Object> beans = (ArrayList<Object>) marker.getObject();
                DeviceBean deviceBean = (DeviceBean) beans.get(0);
                Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);

            }
        });

        aMap.setInfoWindowAdapter(infoWinAdapter);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);    //缩放按钮
        aMap.getUiSettings().setRotateGesturesEnabled(false);  //旋转手势
        aMap.getUiSettings().setScrollGesturesEnabled(true);    //滑动手势

        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);              // 指南针

        aMap.setMyLocationEnabled(false);                      //显示我的位置

        aMap.setMapType(4);

        // Camera callbacks place the marker once the first camera animation has finished.
        aMap.setOnCameraChangeListener(this);
    }

    // 地图坐标系
    private void addMarkersToMap(DeviceBean bean) {
        // Only moves the camera; the marker itself is added by centerMarker after this animation
        // ends. A point_location of -1 leaves the camera where it is.
        markers.clear();
        if (bean.point_location != -1) {
            LatLng myLatLng;
            // Values 0 and 3 use the coordinates as they are; any other value passes them through
            // LatLngTransformUtils.Latlng84_To_Gcj02 first.
            if (bean.point_location == 0 || bean.point_location == 3) {
                myLatLng = new LatLng(bean.latitude, bean.longitude);
            } else {
                double[] latLng_ = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                myLatLng = new LatLng(latLng_[0], latLng_[1]);
            }
            // Zooms to half the map's maximum level; a maximum of 20 would give 10.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myLatLng, aMap.getMaxZoomLevel() / 2);
            changeCamera(cameraUpdate);
        }

    }


    private ArrayList<Object> beans = null;
    /**
     * Cleared after the first finished camera move, so centerMarker's own animation does not place
     * a second marker.
     */
    private boolean isFirstZoom = true;

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // The first finished camera move triggers centerMarker; the flag then blocks every later
        // move.
        if (isFirstZoom) {
            centerMarker();
            isFirstZoom = false;
        }
    }


    /**
     * Uses the same coordinate rules as addMarkersToMap. The marker is added from the POI task's
     * callback, while the camera is moved right away.
     */
    private void centerMarker() {
        markers.clear();
        if (deviceBean.point_location != -1) {
            LatLng myLatLng;
            if (deviceBean.point_location == 0 || deviceBean.point_location == 3) {
                myLatLng = new LatLng(deviceBean.latitude, deviceBean.longitude);
            } else {
                double[] latLng_ = LatLngTransformUtils.Latlng84_To_Gcj02(deviceBean.latitude, deviceBean.longitude);
                myLatLng = new LatLng(latLng_[0], latLng_[1]);
            }
            // Both callbacks add an identical marker; success also stores the nearby POI as the
            // second list element for the info window.
            POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                @Override
                public void successPOI(PoiItem poiItem) {
                    beans = new ArrayList<>();
                    beans.add(deviceBean);
                    beans.add(poiItem);
                    int resId = R.drawable.icon_camal_location;
                    // The state icon from StringUtils replaces the default only when both the
                    // update time and the battery voltage are present.
                    if (!deviceBean.updated_at.isEmpty() && deviceBean.battery_voltage != -1) {
                        resId = StringUtils.getAnimalStateResource(activity, deviceBean.battery_voltage, deviceBean.updated_at);
                    }
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resId);
                    markerOption = new MarkerOptions()
                            .icon(bitmapDescriptor)
                            .position(myLatLng)
                            .title("title")
                            .snippet("Snippet")
                            .draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    marker.setObject(beans);
                    // The info window is opened immediately, so the navigation and track actions
                    // are visible without a tap.
                    marker.showInfoWindow();
                    markers.add(marker);
                }

                @Override
                public void failedPOI() {
                    beans = new ArrayList<>();
                    beans.add(deviceBean);
                    int resId = R.drawable.icon_camal_location;
                    if (!deviceBean.updated_at.isEmpty() && deviceBean.battery_voltage != -1) {
                        resId = StringUtils.getAnimalStateResource(activity, deviceBean.battery_voltage, deviceBean.updated_at);
                    }
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resId);
                    markerOption = new MarkerOptions()
                            .icon(bitmapDescriptor)
                            .position(myLatLng)
                            .title("title")
                            .snippet("Snippet")
                            .draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    marker.setObject(beans);
                    marker.showInfoWindow();
                    markers.add(marker);
                }
            }, myLatLng, activity);
            poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Recentres on the visible region's north edge at the marker's longitude with the zoom
            // unchanged. If the view spans latitudes 30.00 to 30.10 and centres on 30.05, the new
            // centre is 30.10 and the marker sits at the bottom edge.
            VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
            LatLngBounds latLngBounds = visibleRegion.latLngBounds;
            LatLng southwest = latLngBounds.southwest;//获取可视区域的左下角
            LatLng latLng1 = new LatLng(latLngBounds.northeast.latitude, myLatLng.longitude); //最北点
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng1, aMap.getMaxZoomLevel() / 2);
            changeCamera(cameraUpdate);
        }

    }

    /**
     * Every camera move in this class animates, so each one ends with onCameraChangeFinish.
     */
    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    /**
     * The map view needs the activity's lifecycle calls forwarded to it; the pause, save-state and
     * destroy overrides below follow the same rule.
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
        // EventBus is unregistered before the map is destroyed, so no subscriber runs against a
        // destroyed map.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mapView.onDestroy();
    }


    // 滑动 listener
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Moves the header by the scroll view's offset, so it scrolls together with the content.
        ll_header.scrollTo(x, y);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Left empty because swiping is disabled; the page changes only through onTabSelect.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabSelect(int position) {
        // Ignores a tap on the current tab; otherwise it switches the page and shows that tab's
        // cached date.
        if(curposition != position){
            curposition = position;
            vp_range.setCurrentItem(position);
            if(position == 0){
                tv_chart_date.setText(time0);
            }else{
                tv_chart_date.setText(time1);
            }
        }

    }

    @Override
    public void onTabReselect(int position) {

    }

}
