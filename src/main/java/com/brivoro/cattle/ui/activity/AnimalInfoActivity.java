/*
 * Shows one tracked animal's device status, biography and photo strip, and lets the user edit
 * them, open maps and upload photos. initData takes the DeviceBean from the intent and starts two
 * loads. getDeviceInfo's response goes through handleData and clickBio, which fill the status
 * views and then request the bio. A FenceDeviceTask reports fence binding through successFence.
 * The bio response refills the shared ids list of image names, which setGridView hands to the
 * adapter and requestImage downloads. Picked photos go from onActivityResult to PublishPicture,
 * whose per-file handler message sets questImage and reloads the bio; EventBus events reload the
 * device or the bio.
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
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.task.FenceDeviceTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterPhotoGrid;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.BitMapUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.VoltageUtils;
import com.brivoro.cattle.utils.app.SDCardUtils;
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
 * 动物详情
 */
public class AnimalInfoActivity extends BaseActivity implements ToolBarClick, FenceDeviceTask.IFenceDeviceTask {

    public static final String TAG = "[AnimalInfoActivity.class]";

    /**
     * Set only from the intent in initData; handleData builds its own local DeviceBean, so every
     * later request and the map button use this intent copy's id and coordinates.
     */
    private DeviceBean deviceBean;
    private LinearLayout ll_state_time;
    private ImageView img_state, img_header, img_net, img_battery;
    private TextView tv_state, tv_state_time, tv_device_mark, tv_device_link, tv_device_species, tv_bio_remark,
                     tv_group_name, tv_fence_name;
    private GridView gridView;

    /**
     * Shared by the device and bio requests; each call overwrites it with the newest request.
     */
    private Request<String> request;
    /**
     * Receives the device request made by getDeviceInfo and passes the body to handleData.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            // Only a 200 reply to a non-HEAD request is parsed; other codes and onFailed leave the
            // views as they are.
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String content = response.get();
                handleData(content);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Receives the bio request made by getBioLogical.
     */
    private HttpListener<String> httpBioListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String content = response.get();
                // An empty body means there is no bio record, so the view is filled from a fresh
                // BioBean instead of parsed data.
                if (content.isEmpty()) {
                    initBioView(new BioBean()); //  无实体bio责填充空实体
                } else {
                    handleBioData(content);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Binds the views and wires the four info rows to this activity, whose clickListener
     * dispatches by view id. The EventBus registration at the end pairs with the unregister in
     * onDestroy.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_animal_info);
        setToolBar();
        ll_state_time = (LinearLayout) findViewById(R.id.ll_state_time);
        ll_state_time.setVisibility(View.GONE);
        img_state = (ImageView) findViewById(R.id.img_state);
        img_state.setImageResource(R.drawable.icon_animal_state_normal);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_state_time = (TextView) findViewById(R.id.tv_state_time);

        img_header = (ImageView) findViewById(R.id.img_header);
        tv_device_mark = (TextView) findViewById(R.id.tv_device_mark);
        tv_device_link = (TextView) findViewById(R.id.tv_device_link);
        tv_device_species = (TextView) findViewById(R.id.tv_device_species);
        tv_bio_remark = (TextView) findViewById(R.id.tv_bio_remark);
        img_net = (ImageView) findViewById(R.id.img_net);
        img_battery = (ImageView) findViewById(R.id.img_battery);

        tv_group_name = (TextView) findViewById(R.id.tv_group_name);
        tv_fence_name = (TextView) findViewById(R.id.tv_fence_name);

        findViewById(R.id.ll_basic_info).setOnClickListener(this);
        findViewById(R.id.rl_device_group).setOnClickListener(this);
        findViewById(R.id.rl_device_fence).setOnClickListener(this);
        findViewById(R.id.rl_device).setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.grid);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The marker entry is the add-photo tile at the end of the strip; tapping it opens
                // the picker instead of the preview.
                if (((String) parent.getItemAtPosition(position)).equals("QUREX1BJQ19JQ09O12")) {
                    pickImage();
                } else {
                    // Builds the preview list without the marker tile. For example, [a, marker]
                    // has size 2 and becomes [a]; [a, b, marker] has size 3, contains the marker
                    // and becomes [a, b]; three real images are copied whole.
                    ArrayList<String> cc = new ArrayList<String>();
                    if (ids.size() < 3) {
                        for (int c=0; c<ids.size()-1; c++){
                            cc.add(ids.get(c));
                        }
                    } else if (ids.contains("QUREX1BJQ19JQ09O12")){
                        for (int c=0; c<ids.size()-1; c++){
                            cc.add(ids.get(c));
                        }
                    } else {
                        for (int c=0; c<ids.size(); c++){
                            cc.add(ids.get(c));
                        }
                    }

                    Intent intent = new Intent(activity, PicScanActivity.class);
                    intent.putExtra("photo_preview_paths", cc);
                    // The tapped position is passed unchanged, which matches the index in cc
                    // because the marker is always the last entry.
                    intent.putExtra("photo_preview_current_item", position);
                    intent.putExtra("photo_preview_camel", deviceBean.id);
                    startActivity(intent);
                }
            }
        });

        // Registration lets the @Subscribe methods below receive device update, distribute and
        // bio-delete events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventEditBio(EventDeviceUpdate eventBio) {
        getDeviceInfo(deviceBean.id);
    }

    @Subscribe
    public void onEventDistribute(EventDistribute distribute) {
        getDeviceInfo(deviceBean.id);
    }

    @Override
    protected void initData() {
        // Without this extra nothing is loaded and deviceBean stays null.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), deviceBean.nickname, "",
                    getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
            getDeviceInfo(deviceBean.id);
            getDeviceFence(deviceBean.id);
        }
    }


    /**
     * Fills the status rows from a freshly fetched device; called from clickBio after the bio
     * request is already queued.
     */
    private void setView(DeviceBean deviceBean) {
        tv_device_mark.setText("" + deviceBean.mark);
        if (!StringUtils.isEmpty(deviceBean.room_name)) {
            tv_group_name.setText("" + deviceBean.room_name);
        } else {
            tv_group_name.setText("未分组");
        }

        String time = DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at);
        tv_device_link.setText(time);

        double signal_strength = deviceBean.signal_strength;
        // Maps signal strength 0–31 onto four icons in bands of eight, e.g. 18 falls in 16–23 and
        // shows icon_net_3. A value outside 0–31 leaves the icon unchanged.
        if (signal_strength >= 0 && signal_strength <= 7) {//信号强度   0-31
            img_net.setImageResource(R.drawable.icon_net_1);
        }
        if (signal_strength >= 8 && signal_strength <= 15) {
            img_net.setImageResource(R.drawable.icon_net_2);
        }
        if (signal_strength >= 16 && signal_strength <= 23) {
            img_net.setImageResource(R.drawable.icon_net_3);
        }
        if (signal_strength >= 24 && signal_strength <= 31) {
            img_net.setImageResource(R.drawable.icon_net_4);
        }
        img_battery.setImageResource(VoltageUtils.getVoltageResId(deviceBean.battery_voltage));
        // Repeats the toolbar setup with the fetched nickname, so a renamed animal shows its new
        // name after a reload.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), deviceBean.nickname, "",
                getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
        tv_state_time.setText(DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at));

        // A survive value of 6 shows the estrus state and its time row; every other value shows
        // the normal state and hides the time row.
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
        // The title starts blank; initData sets the nickname once the intent data is read.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "", "",
                getResources().getDrawable(R.drawable.icon_bar_map), visible, visible, gone, invisible);
        setToolbarClick(this);
    }

    /**
     * The basic-info and group rows pass the intent's device to the edit and distribute screens.
     * The fence row opens the fence map, and the device row reuses the map button logic.
     */
    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_basic_info:    // 编辑基本信息
                intent = new Intent(activity, BioEditActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
            case R.id.rl_device_group:    // 分配分组
                intent = new Intent(activity, DeviceDistributeActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
            case R.id.rl_device_fence:// 查看牧场

                // fences stays empty until successFence replaces it, so a tap before the fence
                // task returns shows the not-bound toast.
                if (fences.size() > 0) {
                    intent = new Intent(activity, FenceMapActivity.class);
                    intent.putExtra("[FenceMapActivity.class]", fences);
                } else {
                    T.bottomToast(activity, "未绑定牧场，请去牧场页面绑定");
                }
                break;
            case R.id.rl_device:    // 查看设备
                rightImgClick();
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Fetches the device by id with the token in the auth header; the reply reaches httpListener.
     */
    private void getDeviceInfo(String id) {
        String url = HttpServer.GetDeviceById(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * Any parse exception is dropped silently, and a null result skips the update, so a bad reply
     * leaves the screen unchanged.
     */
    private void handleData(String json) {
        try {
            JSONObject obj = JSON.j().baseparse(json);
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(obj);
            if (deviceBean != null) {
                clickBio(deviceBean);
            }
        } catch (Exception e) {
        }
    }

    private void clickBio(DeviceBean camel) {
        // Resetting questImage makes the coming bio reply take the full branch of initBioView,
        // which also sets the remark and species, not only the photo strip.
        questImage = false;
        getBioLogical(camel.id);
        setView(camel);
    }

    private void getBioLogical(String deviceId) {

        // Appends the add-photo marker while fewer than three entries exist, so the strip offers a
        // tile only while room remains. The contains check stops repeated loads from adding a
        // second marker.
        if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) ids.add("QUREX1BJQ19JQ09O12");

        String url = HttpServer.GetCamelBioByDevice(deviceId);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpBioListener, false, false);
    }

    /**
     * Rebuilds bioBean from the reply, defaulting each missing field to an empty string or 0, and
     * gender to -4. A missing id makes getString throw, and the catch then skips the rest, leaving
     * the screen unchanged.
     */
    private void handleBioData(String json) {
        try {
            bioBean = new BioBean();
            JSONObject obj = JSON.j().baseparse(json);

            bioBean.id = obj.getString("id");
            bioBean.device_id = obj.has("device_id") == true ? obj.getString("device_id") : "";
            bioBean.uuid = obj.has("uuid") == true ? obj.getString("uuid") : "";
            bioBean.nickname = obj.has("nickname") == true ? obj.getString("nickname") : "";
            bioBean.birth_date = obj.has("birth_date") == true ? obj.optString("birth_date") : "";
            bioBean.gender = obj.has("gender") == true ? obj.optInt("gender") : -4;
            bioBean.weight = obj.has("weight") == true ? obj.optInt("weight") : 0;
            bioBean.height = obj.has("height") == true ? obj.optInt("height") : 0;
            bioBean.bust = obj.has("bust") == true ? obj.optInt("bust") : 0;
            bioBean.cannon = obj.has("cannon") == true ? obj.optInt("cannon") : 0;
            bioBean.coat_color = obj.has("coat_color") == true ? obj.optString("coat_color") : "";
            bioBean.description = obj.has("description") == true ? obj.getString("description") : "";
            bioBean.sn = obj.has("sn") == true ? obj.getString("sn") : "";
            bioBean.mark = obj.has("mark") == true ? obj.getInt("mark") : 0;
            bioBean.species = obj.has("species") == true ? obj.getInt("species") : 0;

            // ids is cleared only when the reply has a non-null images array; otherwise the
            // previous list, marker included, is kept.
            boolean bb = obj.isNull("images");
            if (!bb) {
                JSONArray img = obj.getJSONArray("images");

                ids.clear();
                if (img.length() > 0) {
                    for (int i = 0; i < img.length(); i++) {
                        ids.add(img.getString(i));
                    }
                    // The first stored image becomes the header picture.
                    setHeaderImg(deviceBean.id, img.getString(0));
                }
                // Set before the marker is added, so IMG_COUNT counts real images only; pickImage
                // limits a pick to 3 minus this count.
                IMG_COUNT = ids.size();
            }
            // For example, two images give [a, b, marker], while three images get no marker and
            // the strip is full.
            if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) ids.add("QUREX1BJQ19JQ09O12");

            // A size of 1 here means the list holds only the marker, so no image exists and the
            // header shows the add-cattle icon.
            if (ids.size() == 1) img_header.setImageResource(R.drawable.icon_add_cattle);

            initBioView(bioBean);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setHeaderImg(String deviceId, String path) {
        // The token goes into the URL as an encoded query parameter rather than a header. The
        // add-cattle icon is shown while loading and on error.
        String newURL = HttpServer.DownloadIMGFileNew(deviceId, path);
        newURL += "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());

        Glide.with(activity)
                .load(newURL).error(R.drawable.icon_add_cattle)
                .placeholder(R.drawable.icon_add_cattle).into(img_header);
    }

    /**
     * With questImage true, after an upload or a delete, only the photo strip is rebuilt.
     * Otherwise the remark and species are also set before the strip.
     */
    private void initBioView(BioBean bioBean) {
        if (questImage == true) {
            if (ids.size() > 0) {
                setGridView();
                for (int i = 0; i < ids.size(); i++) {
                    // Each entry gets 2×index as its download id, e.g. 0, 2 and 4 for three
                    // entries.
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
            if (!bioBean.description.isEmpty()) {
                tv_bio_remark.setText(bioBean.description);
            }
            tv_device_species.setText(StringUtils.getCattleSpecies(bioBean.species));

            if (ids.size() > 0) {
                setGridView();
                for (int i = 0; i < ids.size(); i++) {
                    requestImage(ids.get(i), i + i);
                }
            }
        }
    }

    // 动态设置grid宽度
    private void setGridView() {
        int itemWidth = 60;
        int size = ids.size();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int gridviewWidth = (int) (size * (70) * density);
        itemWidth = (int) (itemWidth * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size);
        adapter = new AdapterPhotoGrid(activity, deviceBean.id, ids, false);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Image names from the bio plus, when fewer than three, the trailing add-photo marker. It is
     * read by the grid click handler, the adapter and the downloads.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private BioBean bioBean = null;
    /**
     * True makes the next bio reply rebuild only the photo strip. It is set by the upload handler
     * and the delete event, and cleared by clickBio.
     */
    private boolean questImage = false;
    private AdapterPhotoGrid adapter = null;
    /**
     * Fence list from FenceDeviceTask; an empty list makes the fence row show a toast instead of
     * opening the map.
     */
    private ArrayList<FenceBean> fences = new ArrayList<>();
    /**
     * Runs the fence lookup on the shared thread pool; the result comes back through successFence
     * or failedFence.
     */
    private void getDeviceFence(String deviceId) {
        FenceDeviceTask fenceDeviceTask = new FenceDeviceTask(this, deviceId);
        fenceDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void successFence(ArrayList<FenceBean> fences) {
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

    @Override
    public void rightImgClick() {
        Intent intent = null;
        // A latitude or longitude of -1 means the device has no position, so a toast replaces the
        // map screen.
        if (deviceBean.latitude == -1 || deviceBean.longitude == -1) {
            toastError("设备已经进入盲区");
        } else {
            intent = new Intent(activity, MapDetailActivity.class);
            intent.putExtra("ActionRequest-DATA", deviceBean);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void rightTextClick() {

    }

    /**
     * Request the permission.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        new AlertDialog.Builder(activity).setTitle(R.string.permission_dialog_title).setMessage(rationale)
                .setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(R.string.permission_dialog_cancel, null).create().show();
    }

    /**
     * Pick an image from storage.
     */
    private void pickImage() {
        // On API 16 and later, storage read permission is asked first; the picker opens only once
        // it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            // Clearing mSelectPath means a picker that returns no selection leaves nothing to
            // upload in onActivityResult.
            mSelectPath = null;
            PhotoPicker.init(new UILImageLoader(activity),
                    null);

            boolean showCamera = true;
            int columns = 3;
            Load load = PhotoPicker.load()
                    .showCamera(showCamera)
                    .filter(PhotoFilter.build().showGif(false).minSize(1))
                    .gridColumns(columns);

            PhotoSelectBuilder builder = load.multi()
                    .maxPickSize(3-IMG_COUNT)
                    .selectedPaths(mSelectPath);
            builder.start(activity);
        }

    }

    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    private ArrayList<String> mSelectPath;

    /**
     * The picker result arrives with request code 201. Each picked file goes through
     * BitMapUtils.revitionImageSize, and its name is recorded under the photo folder in paths_,
     * the same folder PublishPicture reads from.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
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
                    String path = AnimalInfoActivity.path + "/" + StringUtils.getPicName(mSelectPath.get(i));
                    paths_.add(path);
                }
                mWaitDialog.hide();

            }
        }
        if (mSelectPath != null) {
            // Adds the picked count at once, so a further pick is limited before the reload
            // recounts the images.
            IMG_COUNT = IMG_COUNT + mSelectPath.size();

            if (mSelectPath.size() > 0) {
                uploadImage(deviceBean.id);
            }
        }
    }

    private int IMG_COUNT = 0;
    private ArrayList<String> paths_ = new ArrayList<>();
    /**
     * Called with the device id; the upload URL is built from this id and each picture name.
     */
    private void uploadImage(String bioId) {
        if (mSelectPath.size() > 0) {
            PublishPicture p = new PublishPicture(bioId, mSelectPath);
            p.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * PublishPicture sends one message per uploaded file, so a three-file upload triggers three
     * image-only bio reloads. Built on the main thread, so the reload runs there.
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
     * 上传头像
     */
    public class PublishPicture extends AsyncTask<Void, Void, String> {
        private ArrayList<String> paths;
        private String bioId = "";

        public PublishPicture(String id, ArrayList<String> paths) {
            this.bioId = id;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Anything other than "OK" shows the failure toast; EventBio is posted either way.
            if (!"OK".equals(result)) {
                toastError("图片上传失败");
            }
            EventBus.getDefault().post(new EventBio());
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... unused) {
            String s = "NO";
            // The boundary string is only announced in the Content-Type header.
            String boundary = "*****";
            try {
                for (int i=0; i<paths.size(); i++) {
                    // Reads the file by picture name from the photo folder rather than from the
                    // picked path; the same name is used in the upload URL.
                    String path = SDCardUtils.PHOTOPATHFOM + "/" + StringUtils.getPicName(paths.get(i));
                    String url_ = StringUtils.getPicName(paths.get(i));
                    String u = HttpServer.UploadBioImage(bioId, url_);
                    URL url = new URL(u);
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

                    try {
                        DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                        try {
                            FileInputStream fStream = new FileInputStream(path);
                            try {
                                int bufferSize = 1024;
                                byte[] buffer = new byte[bufferSize];
                                int length = -1;
                                // Streams the file in 1 KB chunks straight into the request body.
                                while ((length = fStream.read(buffer)) != -1) {
                                    ds.write(buffer, 0, length);
                                }
                            } finally {
                                fStream.close();
                            }

                            ds.flush();
                            int code = con.getResponseCode();
                            con.getResponseMessage();

                            InputStream is;
                            // Reads the reply body from the input stream on 201 and from the error
                            // stream otherwise; the body is only logged.
                            if (code == 201) {
                                is = con.getInputStream();
                            } else {
                                is = con.getErrorStream();
                            }

                            int ch;
                            StringBuffer b = new StringBuffer();
                            if (is != null) {
                                try {
                                    while ((ch = is.read()) != -1) {
                                        b.append((char) ch);
                                    }
                                } finally {
                                    is.close();
                                }
                            }
                            Log.i("OK", b.toString());
                        } finally {
                            ds.close();
                        }

                        // Sent after each file whose streams closed without an exception, before
                        // the connection is dropped.
                        mHandler.sendEmptyMessage(1);
                    } finally {
                        con.disconnect();
                    }
                }

                s = "OK";

            } catch (IOException e) {
            }
            // "OK" is returned only when every file went through. An IOException stops the
            // remaining files and leaves "NO", which onPostExecute tells of. It posts EventBio in
            // both cases.
            return s;
        }
    }

    /**
     * Photo folder shared by onActivityResult and PublishPicture.
     */
    private static final String path = SDCardUtils.PHOTOPATHFOM;
    private DownloadRequest mDownloadRequest;
    /**
     * Folder that holds downloaded strip images, one file per image name.
     */
    String path_ = SDCardUtils.DOWNLOADPHOTO;

    @Subscribe
    public void onEventDeleteBio(EventDeleteBio event) {
        // A deleted photo reloads the bio in image-only mode, which rebuilds the strip and the ids
        // list.
        questImage = true;
        getBioLogical(deviceBean.id);
    }

    /**
     * Uses the image name as the local file name. An existing file only refreshes the adapter;
     * otherwise the file is downloaded with the auth header, and the listener refreshes the
     * adapter when it finishes.
     */
    private void requestImage(String id, int what) {
        // Download folder.
        String fileFolder = path_;
        // Download file name.
        String fileName =id;
        String filePath = fileFolder + "/" + fileName;
        // A name that resolves outside the download folder is skipped, so nothing is read or
        // written for it.
        if (!isInsideFolder(fileFolder, filePath)) {
            return;
        }
        File f = new File(filePath);

        if (f.exists()) {
            Uri uri_path = Uri.fromFile(new File(filePath));
            adapter.notifyDataSetChanged();
        } else {
            String url = HttpServer.DownloadIMGFileNew(deviceBean.id, id);
            mDownloadRequest = NoHttp.createDownloadRequest(url, fileFolder, fileName, false, true);
            mDownloadRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

            CallServer.getDownloadInstance().add(0, mDownloadRequest, new MyDownFileListener(what));
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator is
     * appended to the base, so "/x/photos2/a" does not count as inside "/x/photos". An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only onFinish acts, refreshing the adapter so the grid shows the new file. The other
     * callbacks just record the id in arg, and a failed download leaves the grid unchanged.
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
            Uri uri_path = Uri.fromFile(new File(filePath));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancel(int what) {
            arg = what;
        }
    }

}
