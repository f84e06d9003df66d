/*
 * Shows one tracking device's details and the animal bound to it, and keeps them current. The
 * device arrives as a serialized intent extra, and initData fills the header from it. It then
 * fetches the device again by id and, through FenceDeviceTask, its fences. A device reply is drawn
 * and chains into a second request for the bound animal, whose first image id is shown from a
 * local file or downloaded into that file. The fields isBind, ids and fences carry these results
 * to the click handler, and EventBus update events restart the device-and-animal chain while the
 * activity is registered.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.task.FenceDeviceTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.app.SDCardUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity implements ToolBarClick, FenceDeviceTask.IFenceDeviceTask {

    private TextView tv_device_mark;
    private TextView tv_uuid;
    private TextView tv_group_name;
    private TextView tv_conn_status;
    private TextView tv_conn_time;
    private ImageView img_conn_status;
    private Button btn_bio;
    private TextView tv_bio_name;
    private TextView tv_bio_weight;
    private TextView tv_bio_age;
    private TextView tv_bio_remark;
    private TextView tv_fence_name;
    private RelativeLayout rl_device_set;
    /**
     * Device from the launching intent. Clicks and event refreshes use its id and pass it on, and
     * later server replies do not replace it.
     */
    private DeviceBean deviceBean;
    /**
     * Set to true after an animal reply parses and to false after an empty reply. Only the
     * rl_device_bio click case reads it.
     */
    private boolean isBind = false;
    private ImageView img_bio;
    private ImageView img_fence;
    /**
     * getDeviceInfo and getBioLogical each overwrite this, so it refers only to the most recent
     * string request.
     */
    private Request<String> request;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_info_);
        setToolBar();
        tv_device_mark = (TextView) findViewById(R.id.tv_device_mark);
        tv_uuid = (TextView) findViewById(R.id.tv_uuid);
        tv_group_name = (TextView) findViewById(R.id.tv_group_name);
        tv_conn_status = (TextView) findViewById(R.id.tv_conn_status);
        tv_conn_time = (TextView) findViewById(R.id.tv_conn_time);
        img_conn_status = (ImageView) findViewById(R.id.img_conn_status);
        btn_bio = (Button) findViewById(R.id.btn_bio);
        btn_bio.setOnClickListener(this);
        tv_bio_name = (TextView) findViewById(R.id.tv_bio_name);
        tv_bio_weight = (TextView) findViewById(R.id.tv_bio_weight);
        tv_bio_age = (TextView) findViewById(R.id.tv_bio_age);
        tv_bio_remark = (TextView) findViewById(R.id.tv_bio_remark);
        tv_fence_name = (TextView) findViewById(R.id.tv_fence_name);
        rl_device_set = (RelativeLayout) findViewById(R.id.rl_device_set);
        rl_device_set.setOnClickListener(this);
        img_bio = (ImageView) findViewById(R.id.img_bio);
        img_bio.setOnClickListener(this);
        img_fence = (ImageView) findViewById(R.id.img_fence);
        findViewById(R.id.rl_device_geo).setOnClickListener(this);
        findViewById(R.id.rl_device_group).setOnClickListener(this);
        findViewById(R.id.rl_device_fence).setOnClickListener(this);
        // This registration pairs with the unregister in onDestroy. In between, the two @Subscribe
        // methods below can fire.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "设备信息", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    /**
     * Both update events re-run the device request, which in turn refreshes the animal section.
     * Fences are not fetched again.
     */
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
        // Without this extra, deviceBean stays null and nothing is loaded.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            setView(deviceBean);
            // The two loads run independently, the device request through CallServer and the fence
            // lookup as an AsyncTask on the thread pool, so their results can arrive in either
            // order.
            getDeviceInfo(deviceBean.id);
            getDeviceFence(deviceBean.id);
        }
    }

    private void setView(DeviceBean deviceBean) {
        // Appending an empty string turns the value into text, so the CharSequence overload of
        // setText is used.
        tv_device_mark.setText(deviceBean.mark + "");
        tv_uuid.setText(deviceBean.uuid);
        // An empty room name shows the ungrouped label instead.
        if (StringUtils.isEmpty(deviceBean.room_name)) {
            tv_group_name.setText("未分组");
        } else {
            tv_group_name.setText(deviceBean.room_name + "");
        }
        // updated_at is converted with the app's zoom value before it is displayed.
        tv_conn_time.setText(DateUtils.utc2ZoomTime(deviceBean.updated_at, CamelApp.mInstance.getZoomValues()));
    }

    @Override
    protected void clickListener(View v) {
        // Cases that must not navigate (no fences, blind-area coordinates, an animal already
        // bound) leave this null, so only the final check decides whether an activity starts.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_device_group:
                intent = new Intent(activity, DeviceDistributeActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
            case R.id.rl_device_fence:
                // fences holds whatever successFence last delivered. Before that callback arrives
                // the list is empty and this case shows the toast.
                if (fences.size() > 0) {
                    intent = new Intent(activity, FenceMapActivity.class);
                    intent.putExtra("[FenceMapActivity.class]", fences);
                } else {
                    T.bottomToast(activity, "未绑定牧场，请去牧场页面绑定");
                }
                break;
            case R.id.rl_device_geo:
                if (deviceBean.latitude != -1 && deviceBean.longitude != -1) {//-1的时候，表示在盲区
                    intent = new Intent(activity, MapDetailActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                } else {
                    toastError("设备已经进入盲区");
                }
                break;
            case R.id.rl_device_set:
                intent = new Intent(activity, DeviceSetActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
            case R.id.rl_device_bio:
                // The library chooser opens only when the last animal reply reported that nothing
                // is bound.
                if (!isBind) {
                    intent = new Intent(activity, ChooseBioLibraryActivity.class);
                }
                break;
            case R.id.img_bio:
                // The animal image and the button open the same editor with the intent's device.
                intent = new Intent(activity, BioEditActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
            case R.id.btn_bio:
                intent = new Intent(activity, BioEditActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                break;
        }
        if (intent != null) startActivity(intent);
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

    private void getDeviceInfo(String id) {
        String url = HttpServer.GetDeviceById(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // The reply goes to httpListener. Both string requests in this class use what 0.
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply that is not a HEAD request is rendered. Other codes and failures
            // leave the screen as it was.
            if (response.getHeaders().getResponseCode() == 200) {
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

    private void handleData(String content) {
        try {
            // Any parse error is swallowed, so a malformed body leaves the header unchanged and no
            // animal request follows.
            JSONObject jsonObject = JSON.j().baseparse(content);
            // This local bean shadows the field. It only feeds the header and the animal request.
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
            if (deviceBean != null) {
                clickBio(deviceBean);
            }
        } catch (Exception e) {

        }
    }

    private void clickBio(DeviceBean deviceBean) {
        // The animal request is sent first. Its reply arrives asynchronously, after setView has
        // redrawn the header.
        getBioLogical(deviceBean.id);
        setView(deviceBean);
    }

    private void getBioLogical(String id) {
        String url = HttpServer.GetCamelBioByDevice(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpBioListener, false, false);
    }

    private HttpListener<String> httpBioListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            if (code == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    // An empty body means no animal is bound. The text fields and the image ids
                    // are cleared.
                    if (jsonStr.isEmpty()) {
                        ids.clear();
                        initBioView(null, false);
                    } else {
                        handleBioData(jsonStr);
                    }
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private ArrayList<String> ids = new ArrayList<>();

    private BioBean bioBean = null;

    /**
     * Rebuilds bioBean from the reply. "id" is required: getString throws when it is missing, the
     * catch only prints the trace, and the view and ids stay as they were. Other absent keys fall
     * back to "" for text, 0 for numbers and -4 for gender.
     */
    private void handleBioData(String content) {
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


            // isNull is true when "images" is missing or null. In that case ids stays empty.
            ids.clear();
            boolean bb = jsonObject.isNull("images");
            if (!bb) {
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                if (jsonArray.length() > 0) {
                    // For example, images ["a","b"] gives ids [a, b], and only a is displayed
                    // later.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ids.add(jsonArray.getString(i));
                    }
                }
            }

            // This is reached only when every field parsed, so the view is never given a
            // half-filled bean.
            initBioView(bioBean, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * b says whether bioBean holds data. When b is false, bioBean may be null and is never read.
     */
    private void initBioView(BioBean bioBean, boolean b) {
        isBind = b;
        // Clearing first means an unbound reply leaves blanks rather than the previous animal's
        // text.
        tv_bio_name.setText("");
        tv_bio_weight.setText("");
        tv_bio_age.setText("");
        tv_bio_remark.setText("");
        if (b) {
            tv_bio_name.setText(bioBean.nickname);
            // Appending an empty string makes weight text, so setText does not take a number as a
            // resource id.
            tv_bio_weight.setText(bioBean.weight + "");
            // An empty birth date shows the default_value string instead of an age.
            if (bioBean.birth_date.isEmpty()) {
                tv_bio_age.setText(activity.getResources().getString(R.string.default_value));
            } else {
                tv_bio_age.setText(DateUtils.getBirthDayTips(bioBean.birth_date));
            }
            tv_bio_remark.setText(bioBean.description);
        }

        // Only the first image id is shown. With no ids, the add-animal icon is shown instead.
        if (ids.size() > 0) {
            String id = ids.get(0);
            int what = 0;
            requestImage(id, what);
        } else {
            img_bio.setImageResource(R.drawable.icon_add_cattle);
        }
    }

    /**
     * successFence replaces this list whole. It starts empty so the fence click can run before the
     * task returns.
     */
    private ArrayList<FenceBean> fences = new ArrayList<>();

    private void getDeviceFence(String device_id) {
        // this is passed as the IFenceDeviceTask callback, so successFence or failedFence on this
        // activity gets the result.
        FenceDeviceTask fenceDeviceTask = new FenceDeviceTask(this, device_id);
        fenceDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void successFence(ArrayList<FenceBean> fences) {
        // The list from the task becomes the one the fence click passes to FenceMapActivity.
        this.fences = fences;
        if (fences.size() > 0) {
            img_fence.setImageResource(R.drawable.icon_device_fence_green);
            tv_fence_name.setText("已绑定");
        } else {
            tv_fence_name.setText("未绑定");
            img_fence.setImageResource(R.drawable.icon_device_fence_gray);
        }
    }

    @Override
    public void failedFence() {

    }

    private void requestImage(String id, int what) {
        // Images are looked up under path_ with the image id as file name. That is the same folder
        // and name the download below uses, so a later display reads the file instead of
        // downloading again.
        String filePath = path_ + "/" + id;
        File file = new File(filePath);
        if (file.exists()) {
            Uri.fromFile(new File(filePath));
            filePath = path_ + "/" + id;
            File filed = new File(filePath);
            if (filed.exists()) {
                ImageLoader.getInstance().displayImage("file://" + filePath, img_bio);
            }
        } else {
            // The download URL needs the intent device's id as well as the image id.
            String url = HttpServer.DownloadIMGFileNew(deviceBean.id, id);
            mDownloadRequest = NoHttp.createDownloadRequest(url, path_, id, false, true);
            mDownloadRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            // Each download gets its own listener, and the same what value goes to both the queue
            // and the listener.
            CallServer.getDownloadInstance().add(0, mDownloadRequest, new MyDownFileListener(what));
        }
    }

    String path_ = SDCardUtils.DOWNLOADPHOTO;
    private DownloadRequest mDownloadRequest;

    /**
     * Receives download callbacks. arg records the what of the latest callback.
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
            // A later empty animal reply may have cleared ids. In that case nothing is shown.
            if (ids.isEmpty()) return;
            // This uses the current first id rather than filePath, so if ids changed during the
            // download, the newer first image is shown once its file exists.
            String s = path_ + "/" + ids.get(0);
            File filed = new File(s);
            if (filed.exists()) {
                ImageLoader.getInstance().displayImage("file://" + s, img_bio);
            }
        }

        @Override
        public void onCancel(int what) {
            arg = what;
        }
    }
}
