/*
 * Creates a user and can link chosen devices to it. The user fields live in the shared group-add
 * layout, where the group section is hidden and the user section shown. Devices are chosen in
 * DeviceListActivity, and this screen takes the selection from EventChooseDevice events, which
 * replace devices and the shown count. The submit button validates five fields in order and POSTs
 * the user. On a 200 reply the created user's id is read. With devices selected, a second POST
 * links their ids, and a 201 reply to it runs updateHandle, which posts an EventGroupUpdate and
 * finishes. With none selected, updateHandle runs at once.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.event.EventChooseDevice;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.token.PassWord;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimalUserAddActivity extends BaseActivity implements ToolBarClick {

    private EditText et_user_name, et_user_phone, et_user_email, et_user_address, et_user_pwd;
    private TextView tv_device_num;
    private LinearLayout ll_group_manager, ll_user_manager;
    /**
     * Holds the create request and then the link request; only the latest is kept.
     */
    private Request<String> request = null;
    /**
     * Starts empty and is replaced by the list from each EventChooseDevice; its ids form the link
     * request body.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The group layout serves here too; only the visibility of the two sections below turns it
        // into the user form.
        setContentView(R.layout.activity_animal_group_add);
        ll_group_manager = (LinearLayout) findViewById(R.id.ll_group_manager);
        ll_group_manager.setVisibility(gone);
        ll_user_manager = (LinearLayout) findViewById(R.id.ll_user_manager);
        ll_user_manager.setVisibility(visible);
        setToolBar();
        et_user_name = (EditText) findViewById(R.id.et_user_name);
        et_user_phone = (EditText) findViewById(R.id.et_user_phone);
        et_user_email = (EditText) findViewById(R.id.et_user_email);
        et_user_address = (EditText) findViewById(R.id.et_user_address);
        et_user_pwd = (EditText) findViewById(R.id.et_user_pwd);
        tv_device_num = (TextView) findViewById(R.id.tv_device_num);

        findViewById(R.id.rl_choose).setOnClickListener(this);
        findViewById(R.id.btn_submmit).setOnClickListener(this);
        // Pairs with the unregister in onDestroy so onEventChooseDevice receives selections.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initToolBar() {
        // rightTextClick does nothing, so the form is submitted only through btn_submmit.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新增分组", "确认", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_choose:
                Intent intent = new Intent(activity, DeviceListActivity.class);
                // Hands over the current selection; the new one arrives through
                // onEventChooseDevice, not through an activity result.
                intent.putExtra("ActionRequest-DATA", devices);
                startActivity(intent);
                break;
            case R.id.btn_submmit:
                addSubmmit();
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
     * 添加用户
     */
    private void addSubmmit() {
        // Values are read untrimmed and checked in the order name, phone, email, address,
        // password. The first empty one shows its own warning and stops the submit.
        String name = et_user_name.getText().toString();
        if (StringUtils.isEmpty(name)) {
            toastWarring("请填写用户名");
            return;
        }
        String phone = et_user_phone.getText().toString();
        if (StringUtils.isEmpty(phone)) {
            toastWarring("请填写联系电话");
            return;
        }

        String email = et_user_email.getText().toString();
        if (StringUtils.isEmpty(email)) {
            toastWarring("请填写邮箱");
            return;
        }

        String address = et_user_address.getText().toString();
        if (StringUtils.isEmpty(address)) {
            toastWarring("请填写所在地址");
            return;
        }

        String pwd = et_user_pwd.getText().toString();
        if (StringUtils.isEmpty(pwd)) {
            toastWarring("请填写密码");
            return;
        }
        // Only the value PassWord.getPassword derives from the username and password goes into the
        // body, never the typed text.
        pwd = PassWord.getPassword(name, pwd);
        request = NoHttp.createStringRequest(HttpServer.CreateUser(), RequestMethod.POST);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", name);
        jsonObject.addProperty("password", pwd);
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("phone", phone);
        jsonObject.addProperty("address", address);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(jsonObject.toString());
        // Request id 0; onFailed for this listener is empty, so a failed call shows nothing.
        CallServer.getRequestInstance().add(this, 0, request, userAddListener, false, false);
    }

    /**
     * 创建用户监听
     */
    HttpListener<String> userAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Creation succeeds only on 200; otherwise the server's "message" is shown, or 创建失败
            // when that field is absent.
            if (responseCode != 200) {
                String jsonStr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonStr);
                String msg = "创建失败";
                // If reading the parsed error object throws, the default "创建失败" is kept.
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                    msg = "创建失败";
                }
                toastError(msg);
                return;
            }

            // A HEAD reply carries no body to parse.
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            String jsonStr = response.get();
            L.i(jsonStr);
            handleUserAddData(jsonStr);
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * 解析用户新增后返回的数据
     *
     * @param content
     */
    private void handleUserAddData(String content) {
        JSONObject jsonObject = JSON.j().baseparse(content);
        UserBean bean = new UserBean();
        // The keys id, phone, email, role, creator_id, company_id and company_name are read with
        // getString. If any is missing, it throws, the exception message is shown, and device
        // linking is skipped. username, updated_at, address and device_count fall back to "" or 0.
        try {
            String id = jsonObject.getString("id");
            bean.id = id;

            String username = "";
            if (jsonObject.has("username")) {
                username = jsonObject.getString("username");
            }
            bean.username = username;


            String updated_at = "";
            if (jsonObject.has("updated_at")) {
                updated_at = jsonObject.getString("updated_at");
            }
            bean.updated_at = updated_at;

            String address = "";
            if (jsonObject.has("address")) {
                address = jsonObject.getString("address");
            }
            bean.address = address;


            String phone = jsonObject.getString("phone");
            bean.phone = phone;

            String email = jsonObject.getString("email");
            bean.email = email;

            String role = jsonObject.getString("role");
            bean.role = role;

            String creator_id = jsonObject.getString("creator_id");
            bean.creator_id = creator_id;

            String company_id = jsonObject.getString("company_id");
            bean.company_id = company_id;

            String company_name = jsonObject.getString("company_name");
            bean.company_name = company_name;

            int device_count = 0;
            if (jsonObject.has("device_count")) {
                device_count = jsonObject.getInt("device_count");
            }

            bean.device_count = device_count;

            // 关联选择的设备
            if (devices.size() > 0) {
                // The id from the create reply names the user that receives the devices. A
                // JSONException from building the body lands in the catch below.
                updateSubmmit(id);
            } else {
                updateHandle();
            }
        } catch (Exception e) {
            toastError(e.getMessage());
        }
    }

    private void updateSubmmit(String id) throws JSONException {
        // Collects the ids of the selected devices in list order.
        ArrayList<String> pos = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            DeviceBean deviceBean = devices.get(i);
            pos.add(deviceBean.id);
        }

        // An empty list finishes through updateHandle without a second request.
        if (pos.size() <= 0) {
            updateHandle();
            return;
        }

        String rootURL = HttpServer.AddDevicesToUser(id);
        request = NoHttp.createStringRequest(rootURL, RequestMethod.POST);

        ArrayList<String> ids = new ArrayList<>();
        for (String id_ : pos) {
            ids.add(id_);
        }
        // Body example: devices with ids "d1" and "d2" give {"id":["d1","d2"]}.
        JSONArray jsonArray = new JSONArray(ids);

        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        // Request id 1 marks the link call, apart from the create call's 0.
        CallServer.getRequestInstance().add(activity, 1, request, updateListener, true, true);
    }

    /**
     * 更新数据完毕
     */
    private void updateHandle() {
        // The payload is an empty GroupBean typed "ADD" with index 0, signalling only that
        // something changed. finish follows the post, so the screen closes regardless of how
        // subscribers react.
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = 0;
        eventUpdate.object = new GroupBean();
        eventUpdate.type = "ADD";
        EventBus.getDefault().post(eventUpdate);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 保存数据服务器返回监听
     */
    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // 201 means the devices are linked; any other non-200 reply shows the server message
            // and leaves the screen open.
            if (responseCode == 201) {
                updateHandle();
            } else if (responseCode != 200) {
                String jsonStr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonStr);
                // Falls back to "操作失败" when the message field is absent or reading it throws.
                String msg = "操作失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                    msg = "操作失败";
                }
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A 201 reply is handled in onSucceed, where CallServer hands every reply.
            if (responseCode == 201) {
                updateHandle();
            }
        }
    };

    @Subscribe
    public void onEventChooseDevice(EventChooseDevice eventChooseDevice) {
        // The event's list replaces devices by reference, and the count label shows its size.
        if (eventChooseDevice != null) {
            devices = eventChooseDevice.datas;
            tv_device_num.setText(devices.size() + "");
        }
    }
}
