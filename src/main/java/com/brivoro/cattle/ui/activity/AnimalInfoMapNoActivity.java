/*
 * Shows the detail screen for one tracked animal's collar device, using a DeviceBean passed in the
 * launching intent. The device is fetched again over NoHttp, and its response chains into a fetch
 * of the linked bio record, which fills the status, signal, battery, weight, age, species and
 * photo views. Photo keys from the bio record feed a one-row grid: the marker entry opens a
 * multi-photo picker, and picked photos are uploaded on a background task whose per-file handler
 * message fetches the bio record again. Two tabs switch a non-swiping pager between two chart
 * fragments, whose date labels arrive as EventBus events. The ids list, IMG_COUNT and the
 * questImage flag are shared state between the fetch callbacks, the grid, the picker and the
 * upload path.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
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
import android.widget.TextView;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.picker.Load;
import cc.dagger.photopicker.picker.PhotoFilter;
import cc.dagger.photopicker.picker.PhotoSelectBuilder;
import cc.dagger.photopicker.utils.UILImageLoader;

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
import com.brivoro.cattle.task.FenceDeviceTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterPhotoGrid;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.rangeodba.RangeOdbaDotFragment;
import com.brivoro.cattle.ui.fragment.rangeodba.RangeOdbaLineFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.NoScrollViewPager;
import com.brivoro.cattle.ui.widgets.dialog.vp.DialogChartTipsWarn;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.BitMapUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.FileUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.VoltageUtils;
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
 * Acts as its own toolbar, fence-task, pager and tab listener, so each callback below is wired to
 * "this" in initToolBar, getDeviceFence and initRange.
 */
public class AnimalInfoMapNoActivity extends BaseActivity implements ToolBarClick, FenceDeviceTask.IFenceDeviceTask, ViewPager.OnPageChangeListener, OnTabSelectListener {

    public static final String TAG = "[AnimalInfoMapNoActivity.class]";
    /**
     * Folder where the picked photos are expected under the name StringUtils.getPicName gives
     * them; onActivityResult records paths here and PublishPicture reads the upload bytes from the
     * same folder.
     */
    private static final String path = SDCardUtils.PHOTOPATHFOM;

    private DeviceBean deviceBean;
    private TextView tv_link_time, tv_temperature, tv_mark, tv_bio_weight, tv_bio_age, tv_bio_remark, tv_device_species;
    private ImageView img_device_battery, img_device_net, img_state;
    private RoundedImageView img_header;
    private LinearLayout ll_state_time;


    private TextView tv_state, tv_state_time;


    /**
     * Shared by getDeviceInfo and getBioLogical; each call replaces the previous request object.
     */
    private Request<String> request;
    /**
     * Handles the device fetch: only a 200 response to a non-HEAD request is parsed, and failures
     * are ignored, so the screen keeps whatever it showed before.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonStr = response.get();
                handleData(jsonStr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Handles the bio fetch: an empty body still drives initBioView with a fresh BioBean, so the
     * grid and labels are rebuilt even when no bio record exists.
     */
    private HttpListener<String> httpBioListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonStr = response.get();
                if (jsonStr.isEmpty()) {
                    initBioView(new BioBean());
                } else {
                    handleBioData(jsonStr);
                }
            }


        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };
    /**
     * Photo keys from the bio record, plus the marker entry appended at the end whenever the list
     * has fewer than three entries and lacks it; the grid adapter, the preview intent and
     * requestImage all read this list.
     */
    private ArrayList<String> ids = new ArrayList<>();
    /**
     * Last parsed bio record; replaced on every successful handleBioData call.
     */
    private BioBean bioBean = null;


    /**
     * When true, initBioView only rebuilds the photo grid; it is set after an upload or a delete
     * event and cleared by clickBio before each full refresh.
     */
    private boolean questImage = false;


    /**
     * A device edit elsewhere refetches the device, which in turn refetches the bio record through
     * handleData and clickBio.
     */
    @Subscribe
    public void onEventEditBio(EventDeviceUpdate eventBio) {
        getDeviceInfo(deviceBean.id);
    }

    /**
     * A group reassignment elsewhere refetches the device so the group name label follows.
     */
    @Subscribe
    public void onEventDistribute(EventDistribute distribute) {
        getDeviceInfo(deviceBean.id);
    }

    private AdapterPhotoGrid adapter = null;
    private ArrayList<FenceBean> fences = new ArrayList<>();
    private TextView tv_fence_name, tv_group_name;

    /**
     * Balances the register call at the end of initView so this activity stops receiving events
     * once destroyed.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_animal_info_no);
        setToolBar();
        ll_state_time = (LinearLayout) findViewById(R.id.ll_state_time);
        ll_state_time.setVisibility(View.GONE);
        img_state = (ImageView) findViewById(R.id.img_state);
        img_state.setImageResource(R.drawable.icon_animal_state_normal);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_state_time = (TextView) findViewById(R.id.tv_state_time);
        tv_mark = (TextView) findViewById(R.id.tv_mark);
        tv_link_time = (TextView) findViewById(R.id.tv_link_time);
        tv_temperature = (TextView) findViewById(R.id.tv_temperature);
        img_device_net = (ImageView) findViewById(R.id.img_device_net);
        img_device_battery = (ImageView) findViewById(R.id.img_device_battery);
        img_header = (RoundedImageView) findViewById(R.id.img_header);

        tv_bio_weight = (TextView) findViewById(R.id.tv_bio_weight);
        tv_bio_age = (TextView) findViewById(R.id.tv_bio_age);
        tv_device_species = (TextView) findViewById(R.id.tv_device_species);
        tv_bio_remark = (TextView) findViewById(R.id.tv_bio_remark);

        this.tv_group_name = (TextView) findViewById(R.id.tv_group_name);
        this.tv_fence_name = (TextView) findViewById(R.id.tv_fence_name);

        findViewById(R.id.ll_basic_info).setOnClickListener(this);
        findViewById(R.id.rl_device_group).setOnClickListener(this);
        findViewById(R.id.rl_device_fence).setOnClickListener(this);
        findViewById(R.id.rl_device).setOnClickListener(this);
        findViewById(R.id.rl_analysis).setOnClickListener(this);


        gridView = (GridView) findViewById(R.id.grid);
        // Grid taps either open the picker, for the marker entry, or open a full-screen preview of
        // the real photos.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String o = (String) parent.getItemAtPosition(position);
                // The marker entry is compared by value; it is the only non-photo item the grid
                // holds.
                if (o.equals("QUREX1BJQ19JQ09O12")) {
                    pickImage();
                } else {

                    ArrayList<String> cc = new ArrayList<>();
                    // Builds the preview list without the marker, which is appended last. For
                    // example [a, marker] gives [a], [a, b, marker] gives [a, b], and [a, b, c]
                    // gives all three; the tapped position indexes the same photo in the trimmed
                    // list because the marker sits after every photo.
                    if (ids.size() < 3) {
                        for (int c = 0; c < ids.size() - 1; c++) {
                            cc.add(ids.get(c));
                        }
                    } else {
                        if (ids.contains("QUREX1BJQ19JQ09O12")) {
                            for (int c = 0; c < ids.size() - 1; c++) {
                                cc.add(ids.get(c));
                            }
                        } else {
                            for (int c = 0; c < ids.size(); c++) {
                                cc.add(ids.get(c));
                            }
                        }
                    }


                    // The device id travels with the paths so the preview screen can build
                    // download URLs for the same device.
                    Intent intent = new Intent(activity, PicScanActivity.class);
                    intent.putExtra("photo_preview_paths", cc);
                    intent.putExtra("photo_preview_current_item", position);
                    intent.putExtra("photo_preview_camel", deviceBean.id);
                    startActivity(intent);
                }


            }
        });

        // Registered only after every view field is bound, because the subscribers below write
        // into those views.
        EventBus.getDefault().register(this);
        this.vp_range = (NoScrollViewPager) findViewById(R.id.vp_range);
        this.mTabLayout = (CommonTabLayout) findViewById(R.id.mTabLayout);
        this.tv_chart_date = (TextView) findViewById(R.id.tv_chart_date);
    }

    @Override
    protected void initData() {
        // Without this extra nothing is fetched and the screen keeps its layout defaults.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), deviceBean.nickname, "", getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
            // Must run before the fetches: the chart fragments are created with deviceBean.id and
            // are attached to the pager here.
            initRange();
            getDeviceInfo(deviceBean.id);
            getDeviceFence(deviceBean.id);
        }
    }

    private CommonTabLayout mTabLayout;


    /**
     * Tab order matches fragment order in initRange: index 0 is the line chart and index 1 the dot
     * chart, and onTabSelect and both time events rely on it.
     */
    private String[] mTitles = {"活动分析", "实时数据"};
    private ArrayList<BaseFragment> fragments;


    private RangeOdbaLineFragment rangeOdbaLineFragment;

    private RangeOdbaDotFragment rangeOdbaDotFragment;


    private AdapterScrollPagerFragment adapterViewPager;
    private NoScrollViewPager vp_range;
    /**
     * Index of the visible tab; decides which cached date string goes into tv_chart_date.
     */
    private int curposition = 0;

    private TextView tv_chart_date;

    /**
     * Builds the tab strip from mTitles, then two chart fragments for the current device, and
     * attaches them to the pager through a fragment adapter.
     */
    private void initRange() {
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], R.drawable.icon_arrow_animal, R.drawable.icon_arrow_animal));
        }
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(this);


        fragments = new ArrayList<>();
        rangeOdbaLineFragment = RangeOdbaLineFragment.newInstance(deviceBean.id);
        fragments.add(rangeOdbaLineFragment);
        rangeOdbaDotFragment = RangeOdbaDotFragment.newInstance(deviceBean.id);
        fragments.add(rangeOdbaDotFragment);

        adapterViewPager = new AdapterScrollPagerFragment(getSupportFragmentManager(), fragments);
        // Swiping is turned off, so pages change only through onTabSelect.
        vp_range.setNoScroll(true);
        vp_range.setOffscreenPageLimit(0);
        vp_range.setAdapter(adapterViewPager);
        vp_range.setOnPageChangeListener(this);
    }

    /**
     * Fills the status area from a device record; it runs on every device refresh, so each branch
     * sets both of its cases to avoid keeping stale values.
     */
    private void setView(DeviceBean deviceBean) {
        // A mark of 0 is shown as the default placeholder string rather than "0".
        if (deviceBean.mark == 0) {
            tv_mark.setText(activity.getResources().getString(R.string.default_value));
        } else {
            tv_mark.setText(deviceBean.mark + "");
        }
        if (StringUtils.isEmpty(deviceBean.room_name)) {
            this.tv_group_name.setText("未分组");
        } else {
            this.tv_group_name.setText(deviceBean.room_name + "");
        }

        tv_temperature.setText(deviceBean.temperature + "°C");
        // The link time uses the last location timestamp and falls back to updated_at when that is
        // empty.
        if (!deviceBean.location_timestamp.isEmpty()) {
            String time = DateUtils.utc2ZoomTimeDiffer(deviceBean.location_timestamp);
            tv_link_time.setText(time);
        } else {
            String time = DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at);
            tv_link_time.setText(time);
        }

        // Maps signal strength to one of four bar icons in bands of eight: 0–7, 8–15, 16–23 and
        // 24–31. For example 12.0 gives icon_net_2; a value outside these bands, such as 7.5 or
        // 40, leaves the previous icon in place.
        double signal_strength = deviceBean.signal_strength;
        if (signal_strength >= 0.0 && signal_strength <= 7.0) {
            img_device_net.setImageResource(R.drawable.icon_net_1);
        }
        if (signal_strength >= 8.0 && signal_strength <= 15.0) {
            img_device_net.setImageResource(R.drawable.icon_net_2);
        }

        if (signal_strength >= 16.0 && signal_strength <= 23.0) {
            img_device_net.setImageResource(R.drawable.icon_net_3);
        }

        if (signal_strength >= 24.0 && signal_strength <= 31.0) {
            img_device_net.setImageResource(R.drawable.icon_net_4);
        }
        img_device_battery.setImageResource(VoltageUtils.getVoltageResId(deviceBean.battery_voltage));
        // Repeated here so the toolbar title follows the refreshed nickname.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), deviceBean.nickname, "", getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
        tv_state_time.setText(DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at));
        //survive 为 6 表示发情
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
     * Routes taps on the info rows; a branch that builds no intent starts nothing.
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
                // With no room id the device is sent to the distribute screen to be assigned to a
                // group; otherwise a GroupBean is built from the device's room so that group's
                // device list opens.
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

                // The fence map needs at least one fence from FenceDeviceTask; otherwise a toast
                // tells the user to bind a pasture first.
                if (fences.size() > 0) {
                    intent = new Intent(activity, FenceMapActivity.class);
                    intent.putExtra("[FenceMapActivity.class]", fences);
                    intent.putExtra("FormDeviceDetailsToFence", true);
                } else {
                    T.bottomToast(activity, "未绑定牧场，请去牧场页面绑定");
                }

                break;
            case R.id.rl_device:
                // Reuses the toolbar map action, so the row and the map icon behave the same way.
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
     * 设备信息
     *
     * @param id
     */
    private void getDeviceInfo(String id) {
        // Queues a GET for the device record with the app token in the auth header; the response
        // reaches httpListener, then handleData.
        String url = HttpServer.GetDeviceById(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * Parses the device JSON; a parse error is caught and swallowed, and a null bean is ignored,
     * so deviceBean changes only on a valid record.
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
     * Starts the bio fetch with questImage cleared so the response fills the labels as well as the
     * grid; setView runs right after the request is queued, without waiting for the bio response.
     */
    private void clickBio(DeviceBean deviceBean) {
        questImage = false;
        getBioLogical(deviceBean.id);
        setView(deviceBean);
    }

    private void getBioLogical(String id) {
        // Adds the marker before the bio response arrives, so a grid built from the current list
        // can still offer the add tile.
        if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) {
            ids.add("QUREX1BJQ19JQ09O12");
        }
        String url = HttpServer.GetCamelBioByDevice(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpBioListener, false, false);
    }

    /**
     * Copies the bio JSON into a new BioBean, using defaults for absent fields: empty strings, 0
     * for numbers and -4 for gender, which initBioView treats as unset. A missing "id" throws from
     * getString and the catch below skips all view updates.
     */
    private void handleBioData(String content) {
        try {
            bioBean = new BioBean();
            JSONObject jsonObject = JSON.j().baseparse(content);
            bioBean.id = jsonObject.getString("id");
            bioBean.device_id = jsonObject.has("device_id") ? jsonObject.getString("device_id") : "";
            bioBean.uuid = jsonObject.has("uuid") ? jsonObject.getString("uuid") : "";
            bioBean.nickname = jsonObject.has("nickname") ? jsonObject.getString("nickname") : "";
            bioBean.birth_date = jsonObject.has("birth_date") ? jsonObject.optString("birth_date") : "";
            bioBean.gender = jsonObject.has("gender") ? jsonObject.optInt("gender") : -4;
            bioBean.weight = jsonObject.has("weight") ? jsonObject.optInt("weight") : 0;
            bioBean.height = jsonObject.has("height") ? jsonObject.optInt("height") : 0;
            bioBean.bust = jsonObject.has("bust") ? jsonObject.optInt("bust") : 0;
            bioBean.cannon = jsonObject.has("cannon") ? jsonObject.optInt("cannon") : 0;
            bioBean.coat_color = jsonObject.has("coat_color") ? jsonObject.optString("coat_color") : "";
            bioBean.description = jsonObject.has("description") ? jsonObject.getString("description") : "";
            bioBean.sn = jsonObject.has("sn") ? jsonObject.getString("sn") : "";
            bioBean.mark = jsonObject.has("mark") ? jsonObject.getInt("mark") : 0;
            bioBean.species = jsonObject.has("species") ? jsonObject.getInt("species") : 0;

            // org.json's isNull is true for both an absent key and an explicit null, so in either
            // case ids and IMG_COUNT keep their previous values.
            boolean imIsNull = jsonObject.isNull("images");
            if (!imIsNull) {
                JSONArray array = jsonObject.getJSONArray("images");
                // Cleared only when an images array is present; an empty array leaves ids empty
                // before the marker is added below.
                ids.clear();
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        ids.add(array.getString(i));
                    }
                    // The first photo key also becomes the round header image.
                    setHeaderImg(deviceBean.id, array.getString(0));
                }


                // Counted before the marker is appended, so it holds real photos only; pickImage
                // allows 3 - IMG_COUNT more, for example one more when two photos exist.
                IMG_COUNT = ids.size();
            }


            if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) {
                ids.add("QUREX1BJQ19JQ09O12");
            }

            // A single entry here is the marker by itself, so the header falls back to the
            // add-cattle icon.
            if (ids.size() == 1) {
                img_header.setImageResource(R.drawable.icon_add_cattle);
            }

            initBioView(bioBean);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the token as a URL-encoded query parameter because this Glide load sets no request
     * headers; the add-cattle icon shows while loading and on error.
     */
    private void setHeaderImg(String did, String url) {
        String newURL = HttpServer.DownloadIMGFileNew(did, url) + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
        Glide.with(activity).load(newURL)
                .error(R.drawable.icon_add_cattle).placeholder(R.drawable.icon_add_cattle).into(img_header);

    }

    /**
     * With questImage set only the grid is rebuilt and its images requested; otherwise the text
     * labels are filled first and then the same grid step runs.
     */
    private void initBioView(BioBean bioBean) {

        if (questImage) {
            if (ids.size() > 0) {
                setGridView();
                for (int i = 0; i < ids.size(); i++) {
                    requestImage(ids.get(i), i + i);
                }
            }
        } else {
            if (!bioBean.nickname.isEmpty()) {

            }


            if (bioBean.height != 0) {

            }
            if (bioBean.gender != -4) {
                switch (bioBean.gender) {
                    default:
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

            // The remark is written only when the description is non-empty, so an empty
            // description leaves the earlier text on screen.
            if (!bioBean.description.isEmpty()) {
                tv_bio_remark.setText(bioBean.description);
            }
            // Weight is shown even when it is 0, giving "0  kg".
            tv_bio_weight.setText(bioBean.weight + "  kg");
            // An empty birth date shows the default placeholder; otherwise DateUtils turns the
            // date into an age text.
            if (bioBean.birth_date.isEmpty()) {
                tv_bio_age.setText(activity.getResources().getString(R.string.default_value));
            } else {
                tv_bio_age.setText(DateUtils.getBirthDayTips(bioBean.birth_date));
            }

            tv_device_species.setText(StringUtils.getCattleSpecies(bioBean.species));


            // Every entry, the marker included, is passed to requestImage, which looks it up in
            // the download folder or downloads it.
            if (ids.size() > 0) {
                setGridView();
                for (int i = 0; i < ids.size(); i++) {
                    requestImage(ids.get(i), i + i);
                }
            }
        }

    }


    private GridView gridView;

    /**
     * Sizes the grid to one row holding every entry: width is size × (60 + 10) dp and each column
     * is 60 dp. For example three entries at density 2.0 give a 420 px wide grid with 120 px
     * columns.
     */
    private void setGridView() {

        int size = ids.size();
        int length = 60;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        int gridviewWidth = (int) (size * (length + 10) * density);
        int itemWidth = (int) (length * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size);

        // A new adapter is built on each call over the same ids list, so later list changes show
        // after notifyDataSetChanged.
        adapter = new AdapterPhotoGrid(activity, deviceBean.id, ids, false);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the fence lookup on the shared thread pool; the result comes back through successFence
     * or failedFence.
     */
    private void getDeviceFence(String id) {
        FenceDeviceTask fenceDeviceTask = new FenceDeviceTask(this, id);
        fenceDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the stored fence list that the fence row's click handler checks, and labels the row
     * bound or unbound.
     */
    @Override
    public void successFence(ArrayList<FenceBean> fences) {
        this.fences = fences;
        if (fences.size() > 0) {
            tv_fence_name.setText("已绑定");
        } else {
            tv_fence_name.setText("未绑定");
        }
    }

    /**
     * A failed lookup leaves the previous fence list and label.
     */
    @Override
    public void failedFence() {
    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {
        Intent intent = null;
        // A latitude or longitude of -1 means no position fix; the map opens only when both differ
        // from -1, otherwise a blind-area toast is shown.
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

    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    /**
     * Shows a rationale dialog first; the system permission request runs only from the positive
     * button, and cancel just closes the dialog, so the user taps the add tile again once access
     * is granted.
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
                .create()
                .show();
    }


    /**
     * Paths from the latest picker result; reset to null before each launch and read by
     * onActivityResult and uploadImage.
     */
    private ArrayList<String> mSelectPath;

    /**
     * On API 16 and above, reading external storage must be granted before the picker opens; below
     * 16 the picker starts directly. Both launches set up a multi-select picker with the camera
     * shown, GIFs hidden and three columns, capped at 3 - IMG_COUNT photos.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
            } else {
                mSelectPath = null;
                PhotoPicker.init(new UILImageLoader(activity), null);
                Load load = PhotoPicker.load()
                        .showCamera(true)//显示相机
                        .filter(PhotoFilter.build()
                                .showGif(false)//不显示gif
                                .minSize(1))//过滤文件
                        .gridColumns(3);//列数


                PhotoSelectBuilder builder = load.multi().maxPickSize(3 - IMG_COUNT).selectedPaths(mSelectPath);
                builder.start(activity);
            }
        } else {
            mSelectPath = null;
            PhotoPicker.init(new UILImageLoader(activity), null);
            Load load = PhotoPicker.load()
                    .showCamera(true)//显示相机
                    .filter(PhotoFilter.build()
                            .showGif(false)//不显示gif
                            .minSize(1))//过滤文件
                    .gridColumns(3);//列数

            PhotoSelectBuilder builder = load.multi().maxPickSize(3 - IMG_COUNT).selectedPaths(mSelectPath);
            builder.start(activity);
        }
    }


    /**
     * Number of real photos on the record, set from the bio response and raised after each pick,
     * so that the picker cap keeps the total at three.
     */
    private int IMG_COUNT = 0;

    /**
     * Request code 201 is the one this screen treats as a picker result. Each picked file goes
     * through BitMapUtils; an IOException on one file is logged and the loop moves on to the next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                //显示等待框
                mWaitDialog.show();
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
                    // Records where each photo's copy is expected, under the folder in path and
                    // the name StringUtils.getPicName gives.
                    String url = path + "/" + StringUtils.getPicName(mSelectPath.get(i));
                    paths_.add(url);

                }

                mWaitDialog.hide();
            }
        }
        // Outside the 201 check, so this also runs for any other result while mSelectPath still
        // holds the last selection; the count is raised before the upload starts.
        if (mSelectPath != null) {

            IMG_COUNT = IMG_COUNT + mSelectPath.size();
            if (mSelectPath.size() > 0) {
                uploadImage(deviceBean.id);
            }
        }
    }

    /**
     * Runs the upload on the shared thread pool so the network work stays off the main thread.
     */
    private void uploadImage(String id) {
        if (mSelectPath.size() > 0) {
            PublishPicture picture = new PublishPicture(id, mSelectPath);
            picture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cache folder for downloaded photos; each file is named by its photo key.
     */
    String path_ = SDCardUtils.DOWNLOADPHOTO;
    private DownloadRequest mDownloadRequest;

    /**
     * Uses the cached file when it exists and just refreshes the adapter; otherwise downloads the
     * key into path_ with the auth header, and MyDownFileListener refreshes the adapter when the
     * download finishes.
     */
    private void requestImage(String key, int what) {
        String filePath = path_ + "/" + key;
        File file1 = new File(filePath);
        if (file1.exists()) {
            Uri uri = Uri.fromFile(new File(filePath));
            adapter.notifyDataSetChanged();
        } else {
            String url = HttpServer.DownloadIMGFileNew(deviceBean.id, key);
            mDownloadRequest = NoHttp.createDownloadRequest(url, path_, key, false, true);
            mDownloadRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            // what添加到请求队列
            CallServer.getDownloadInstance().add(0, mDownloadRequest, new MyDownFileListener(what));
        }
    }

    /**
     * After a photo is deleted elsewhere, refetches the bio record with questImage set so only the
     * grid is rebuilt.
     */
    @Subscribe
    public void onEventDeleteBio(EventDeleteBio eventDeleteBio) {
        questImage = true;
        getBioLogical(deviceBean.id);
    }


    /**
     * Uploads each picked photo with its own PUT to the bio image URL and streams the file bytes
     * in 1 KB chunks. Only status 201 is read as success, and each file's response body is logged.
     */
    public class PublishPicture extends AsyncTask<Void, Void, String> {

        private ArrayList<String> paths;
        private String bioId = "";

        public PublishPicture(String bioId, ArrayList<String> paths) {
            this.bioId = bioId;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any result other than "OK" shows an upload-failure toast; EventBio is posted either way
         * so other screens can refresh.
         */
        @Override
        protected void onPostExecute(String s) {
            if (!"OK".equals(s)) {
                toastError("图片上传失败");
            }
            EventBus.getDefault().post(new EventBio());
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Remains "NO" if any IOException escapes; files before the failing one have already
            // been sent and signalled.
            String status = "NO";
            try {
                String boundary = "*****";
                for (int i = 0; i < paths.size(); i++) {


                    // Reads from the same folder and name that onActivityResult recorded for each
                    // pick.
                    String imgPath = SDCardUtils.PHOTOPATHFOM + "/" + StringUtils.getPicName(paths.get(i));
                    String fileName = StringUtils.getPicName(paths.get(i));
                    String url_ = HttpServer.UploadBioImage(bioId, fileName);
                    URL url = new URL(url_);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestMethod("PUT");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    String token = CamelApp.mInstance.token();
                    con.setRequestProperty("X-Druid-Authentication", token);
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                    FileInputStream fStream = null;
                    InputStream is = null;
                    try {
                        fStream = new FileInputStream(imgPath);
                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];
                        int length = -1;
                        while ((length = fStream.read(buffer)) != -1) {
                            ds.write(buffer, 0, length);
                        }
                        fStream.close();
                        ds.flush();
                        int code = con.getResponseCode();
                        String msg = con.getResponseMessage();
                        // Only 201 counts as success; any other code reads the error stream, when
                        // there is one, so the body can still be logged.
                        if (code == 201) {
                            is = con.getInputStream();
                        } else {
                            is = con.getErrorStream();
                        }
                        int ch;
                        StringBuffer b = new StringBuffer();
                        if (is != null) {
                            while ((ch = is.read()) != -1) {
                                b.append((char) ch);
                            }
                        }
                        ds.close();

                        Log.i("OK", b.toString());
                    } finally {
                        // Closing again in finally covers the early exits; closeQuietly absorbs
                        // the second close of streams already closed above.
                        FileUtils.closeQuietly(fStream);
                        FileUtils.closeQuietly(ds);
                        FileUtils.closeQuietly(is);
                        con.disconnect();
                    }

                    // One message per uploaded file, so n files lead to n bio refetches on the
                    // main thread.
                    mHandler.sendEmptyMessage(1);
                }
                status = "OK";
            } catch (IOException ex) {

            }
            return status;
        }
    }

    /**
     * Built during activity construction on the main thread, so its messages run there. Each
     * message sets questImage and refetches the bio record, so the grid picks up new photo keys.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            questImage = true;

            getBioLogical(deviceBean.id);


        }
    };

    /**
     * Refreshes the grid when a photo download finishes; arg just holds the last request code the
     * callbacks reported.
     */
    public class MyDownFileListener implements DownloadListener {

        public MyDownFileListener(int what) {
            arg = what;
        }

        public int arg = 0;

        /**
         * Download error.
         */
        @Override
        public void onDownloadError(int what, Exception exception) {
            arg = what;
        }

        /**
         * Start download.
         *
         * @param what                  what.
         * @param isResume              Whether to continue download from breakpoint.
         * @param rangeSize             Has been downloaded from the breakpoint range to the local.
         * @param responseHeaders       Response headers.
         * @param allCount              The total size of this download file.
         */
        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            arg = what;
        }

        /**
         * Update progress.
         */
        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {
        }

        /**
         * Download finish.
         */
        @Override
        public void onFinish(int what, String filePath) {
            Uri uri = Uri.fromFile(new File(filePath));

            // The adapter reads the cache folder, so a refresh is enough to show the newly saved
            // file.
            adapter.notifyDataSetChanged();
        }

        /**
         * Download cancel.
         */
        @Override
        public void onCancel(int what) {
            arg = what;
        }
    }

    /**
     * Expected copy paths of the last picked photos, rebuilt on each picker result.
     */
    private ArrayList<String> paths_ = new ArrayList<>();

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Last date label from each chart, kept so switching tabs restores the right label without
     * waiting for a new event.
     */
    private String time0 = "";
    private String time1 = "";

    /**
     * Ignores taps on the tab already shown; otherwise moves the pager and shows that tab's cached
     * date, time0 for tab 0 and time1 for tab 1.
     */
    @Override
    public void onTabSelect(int position) {
        if (curposition != position) {
            curposition = position;
            vp_range.setCurrentItem(position);

            if (position == 0) {
                tv_chart_date.setText(time0);
            } else {
                tv_chart_date.setText(time1);
            }
        }
    }

    @Override
    public void onTabReselect(int position) {

    }

    /**
     * Always caches the line chart's date but shows it only while tab 0 is visible. For example,
     * an event arriving while tab 1 is shown updates time0 and leaves the label alone until the
     * user returns to tab 0.
     */
    @Subscribe
    public void onEventOdbaLineTime(EventOdbaLineTime event) {
        if (curposition == 0) {
            tv_chart_date.setText(event.time);
        }
        this.time0 = event.time;
    }

    /**
     * Same rule for the dot chart: the date is cached in time1 and shown only while tab 1 is
     * visible.
     */
    @Subscribe
    public void onEventOdbaTime(EventOdbaTime event) {
        if (curposition == 1) {
            tv_chart_date.setText(event.time);
        }
        this.time1 = event.time;
    }

    /**
     * A chart fragment asks for the tips dialog through this event; a new dialog is shown per
     * event.
     */
    @Subscribe
    public void onEventShowTips(EventShowTips event) {
        new DialogChartTipsWarn(activity).show();
    }

    /**
     * Filled once in initRange from mTitles, one entry per tab, with the same icon for the
     * selected and unselected states.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
}
