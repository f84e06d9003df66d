/*
 * Shows the details of a device identified by a scanned string passed as the "ActionRequest-DATA"
 * extra, and lets the user register the device or bind an animal to it. initData splits that
 * string with QrUtils into uid and mac, then a GET by uid fills the views, stores deviceBean and
 * sets canRegister. The submit button, shown only for the user role, POSTs uid and mac. For an
 * unbound device, the bio row opens ChooseBioLibraryActivity; the chosen animal comes back as an
 * EventChooseCamel event and is bound with a PUT. The activity stays registered on EventBus from
 * initView until onDestroy, and its three requests share the request field.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventChooseCamel;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventRegistor;
import com.brivoro.cattle.event.UNBindCamel;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.QrUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.google.gson.JsonObject;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class ScanDeviceInfoActivity extends BaseActivity implements ToolBarClick {

    private TextView tv_device_name;
    private TextView tv_device_uuid;
    private TextView tv_device_mac;
    private TextView tv_device_type;
    private TextView tv_device_firmware;
    private TextView tv_device_hardware;
    private TextView tv_bio_status;
    private Button btn_submmit;

    /**
     * Raw scanned text; initData parses both uid and mac out of it.
     */
    private String broadcastID;                // 广播ID
    private String uid;
    private String mac;
    /**
     * Set only after a 200 device-info reply, so a tap on submit before that reply, or after a
     * failed lookup, shows the "cannot register" toast instead of posting.
     */
    private boolean canRegister = false;
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_device_info);
        setToolBar();
        tv_device_name = (TextView) findViewById(R.id.tv_device_name);
        tv_device_uuid = (TextView) findViewById(R.id.tv_device_uuid);
        tv_device_mac = (TextView) findViewById(R.id.tv_device_mac);
        tv_device_type = (TextView) findViewById(R.id.tv_device_type);
        tv_device_firmware = (TextView) findViewById(R.id.tv_device_firmware);
        tv_device_hardware = (TextView) findViewById(R.id.tv_device_hardware);
        tv_bio_status = (TextView) findViewById(R.id.tv_bio_status);
        btn_submmit = (Button) findViewById(R.id.btn_submmit);

        // Only the user role gets the submit button and its click listener; other roles see no
        // button.
        if(CamelApp.mInstance.roleIsUser()) {
            btn_submmit.setVisibility(visible);
            btn_submmit.setOnClickListener(this);
        }else{
            btn_submmit.setVisibility(gone);
        }
        // Registration here is undone in onDestroy, so the @Subscribe handlers below only fire
        // while this screen exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "设备信息",
                "",
                null,
                visible,
                visible,
                invisible,
                gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Without this extra nothing is parsed or requested, and the views stay empty.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            broadcastID = getIntent().getStringExtra("ActionRequest-DATA");
            uid = QrUtils.onParseID(broadcastID);
            mac = QrUtils.onParseMac(broadcastID);
            tv_device_uuid.setText(uid);
            tv_device_mac.setText(mac);
            getDeviceInfo(uid);
        }
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.btn_submmit:
                // canRegister keeps a registration from being posted before the device lookup has
                // succeeded.
                if(canRegister) {
                    registerDevice();
                }else{
                    toastError("您不能注册该设备");
                }
                break;
            case R.id.rl_bio_choose:
                Intent intent = null;
                // Only an unbound device opens the animal chooser; once the device is bound, a tap
                // on the row does nothing.
                if (!isBind) {
                    intent = new Intent(activity, ChooseBioLibraryActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Shared by the info, bind and register requests; each call replaces the previous reference.
     */
    private Request<String> request = null;

    // 获取设备信息
    private void getDeviceInfo(String uid) {
        String url = HttpServer.GetDeviceInfoByUUID(uid);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, deviceInfoListener, true, true);
    }

    private HttpListener<String> deviceInfoListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {

                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    return;
                }

                String jsonStr = response.get();
                L.i(jsonStr);
                handleDeviceData(jsonStr);
                // Set after handleDeviceData returns, and that method swallows its own exceptions,
                // so any 200 reply to the GET enables registration even if its body could not be
                // parsed.
                canRegister = true;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * Filled from the device-info reply; bindCamel reads its id, so binding depends on that lookup
     * having succeeded.
     */
    DeviceBean deviceBean = null;

    private void handleDeviceData(String content) {
        try {
            JSONObject jsonObject = JSON.j().baseparse(content);
            deviceBean = JSONUtils.getAnimalDevice(jsonObject);
            if (deviceBean != null) {
                // The "" + concatenation turns a null field into the text "null" rather than
                // throwing.
                tv_device_name.setText("" + deviceBean.mark);
                // The type label comes from StringUtils and uses both device_type and
                // hardware_version.
                tv_device_type.setText(StringUtils.getDeviceTypeName(deviceBean.device_type, deviceBean.hardware_version));
                tv_device_firmware.setText("" + deviceBean.firmware_version);
                tv_device_hardware.setText("" + deviceBean.hardware_version);

                clickBio(deviceBean);
            }
        } catch (Exception e) {
        }
    }

    private boolean isBind = false;
    private void clickBio(DeviceBean deviceBean) {

        // The bio row only becomes clickable once device data has loaded.
        findViewById(R.id.rl_bio_choose).setOnClickListener(this);

        // An empty biological_id means no animal is bound; any other value counts as bound.
        if (deviceBean.biological_id.isEmpty()) {
            tv_bio_status.setText("未绑定");
            isBind = false;

        } else {
            tv_bio_status.setText("已绑定");
            isBind = true;
        }
    }

    @Subscribe
    public void onEventChooseCamel(EventChooseCamel eventChooseCamel) {
        // A null bioBean is ignored, so no bind request is sent.
        if (eventChooseCamel.bioBean != null) {
            BioBean bioBean = eventChooseCamel.bioBean;
            bindCamel(bioBean);
        }
    }

    @Subscribe
    public void onEventUNBindCamel(UNBindCamel unBindCamel) {
        // Resets the state to unbound, so the next tap on the bio row opens the chooser again.
        isBind = false;
        tv_bio_status.setText("未绑定");
    }

    // 绑定动物
    private void bindCamel(BioBean bioBean) {
        // Sends a PUT to the device's bind URL with a JSON body such as
        // {"biological_type":"camel","biological_id":<chosen id>}.
        String url = HttpServer.BindCamel(deviceBean.id);
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("biological_type", "camel");
        jsonObject.addProperty("biological_id", bioBean.id);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(jsonObject.toString());
        CallServer.getRequestInstance().add(this, 0, request, updateListener, true, true);
    }

    //修改设备绑定的动物
    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();


            // Only a 201 counts as success; any other code shows the server's "message" field, or
            // "修改失败" if it has none.
            if (responseCode == 201) { // 201：服务器已经修改资源成功。
                updateHandle();
            } else {                // 其它状态码：错误或者异常等。
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "修改失败";
                try {
                    // optString keeps the default text when "message" is absent.
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                }
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();


            // A 201 delivered to onFailed is handled the same as a success.
            if (responseCode == 201) {
                updateHandle();
            }
        }
    };

    /**
     * Marks the row as bound and notifies EventDeviceUpdate subscribers of the change.
     */
    private void updateHandle() {
        tv_bio_status.setText("已绑定");
        isBind = true;
        EventBus.getDefault().post(new EventDeviceUpdate());
    }

    // 注册设备
    private void registerDevice() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Request body example: {"uuid":uid,"mac":mac}, using the values parsed from the
            // scanned string.
            jsonObject.put("uuid", uid);
            jsonObject.put("mac", mac);
            String data = jsonObject.toString();

            String url = HttpServer.RegistorDevice();
            request = NoHttp.createStringRequest(url, RequestMethod.POST);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 0, request, registorListener, true, true);
        } catch (Exception e) {
        }

    }

    private HttpListener<String> registorListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();

            // A 200 is reported as a failure; only a 201 counts as a new registration, which posts
            // EventRegistor, shows the success toast and closes the screen.
            if (responseCode == 200) {
                toastError("设备注册失败!");
            } else if (responseCode == 201) {             // 资源添加成功。
                EventBus.getDefault().post(new EventRegistor());
                toast("设备注册成功!");
                finish();
            } else {                                      // 其它状态码：错误或者异常等。
                toastError("设备注册失败!");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // Network or server failures show the same failure toast as a rejected registration.
            toastError("设备注册失败!");
        }
    };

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
}
