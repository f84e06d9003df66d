/*
 * Screen for creating a new group and, optionally, assigning selected devices to it. It first
 * loads the existing groups so a duplicate name can be refused. The user types a name whose length
 * is limited by a weighted count, and submitting POSTs it. A 200 reply leads either to a PUT that
 * assigns the devices or straight to posting an ADD EventGroupUpdate and closing the screen.
 * Shared state is arrays (the fetched groups), devices (the selection delivered by
 * EventChooseDevice) and request, which is reassigned for each HTTP call. The EventBus
 * registration made in initView is undone in onDestroy.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventChooseDevice;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.StringUtils;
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

/**
 * Implements ToolBarClick so the base toolbar's back arrow and right-side actions call back into
 * this screen.
 */
public class AnimalGroupAddActivity extends BaseActivity implements ToolBarClick {

    private LinearLayout ll_group_manager, ll_user_manager;
    private EditText et_group_name;
    private TextView tv_device_num;
    private Request<String> request = null;
    /**
     * Replaced wholesale by onEventChooseDevice, and sent back to DeviceListActivity as the
     * current selection each time that screen is opened.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_animal_group_add);
        ll_group_manager = (LinearLayout) findViewById(R.id.ll_group_manager);
        // The layout holds both a group section and a user section; this screen shows only the
        // group one.
        ll_group_manager.setVisibility(visible);
        ll_user_manager = (LinearLayout) findViewById(R.id.ll_user_manager);
        ll_user_manager.setVisibility(gone);
        setToolBar();

        et_group_name = (EditText) findViewById(R.id.et_group_name);
        et_group_name.addTextChangedListener(textWatcher);
        tv_device_num = (TextView) findViewById(R.id.tv_device_num);

        findViewById(R.id.rl_choose).setOnClickListener(this);
        findViewById(R.id.btn_submmit).setOnClickListener(this);

        // Registration is what lets onEventChooseDevice receive the device selection; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Caps the name at a weight of 10: characters with codes 32 to 122 count 1 and all others
     * count 2. After "abcdefghij" (weight 10), typing "k" reaches 11 at index 10, so the text is
     * cut back to ten letters. Six Chinese characters reach 12 at index 5, so the text is cut to
     * five.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            int mTextMaxlenght = 0;
            Editable e = et_group_name.getText();
            // The weight is counted on the trimmed text, so when a cut happens the leading and
            // trailing whitespace is lost as well.
            String str = e.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(e);

            for (int index = 0; index < str.length(); index++) {
                char charAt = str.charAt(index);
                if (charAt >= 32 && charAt <= 122) {
                    mTextMaxlenght++;
                } else {
                    mTextMaxlenght += 2;
                }

                if (mTextMaxlenght > 10) {
                    // substring(0, index) drops the character that pushed the weight past 10,
                    // together with everything after it.
                    String newStr = str.substring(0, index);
                    // setText re-enters this watcher. The shortened text is within the limit, so
                    // the second pass makes no change.
                    et_group_name.setText(newStr);
                    e = et_group_name.getText();
                    int newLen = e.length();

                    // The cursor goes back to its old end unless that lies past the new text; an
                    // end of 11 against a new length of 10 becomes 10.
                    if (selEndIndex > newLen) {
                        selEndIndex = e.length();
                    }

                    Selection.setSelection(e, selEndIndex);
                    break;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新增分组", "确认", null,
                visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Until this list arrives, arrays is empty and the duplicate-name check in addSubmmit
        // finds nothing.
        getAllRooms();
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_choose:
                Intent ki_ = new Intent(activity, DeviceListActivity.class);
                // The new choice comes back through an EventChooseDevice event, not through an
                // activity result.
                ki_.putExtra("ActionRequest-DATA", devices);
                startActivity(ki_);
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


    /*******************************************************************************
     * 创建分组
     ******************************************************************************/

    /*****************
     * 分组
     ***************/

    private ArrayList<GroupBean> arrays = new ArrayList<>();

    // 获取分组列表
    private void getAllRooms() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // Uses request code 0; the reply goes to httpListener.
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    // 请求信息
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A HEAD reply has no body, so only other methods are parsed.
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    response.getHeaders().getValues("X-Result-Count");
                    String content = response.get();
                    handleData(content);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private void handleData(String content) {
        // Clearing first makes a reload replace the list instead of adding to it. If parsing
        // throws partway, the groups read so far remain and the exception is swallowed.
        arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int index = 0; index < jsonArray.length(); index++) {
                GroupBean groupBean = new GroupBean();
                JSONObject value = jsonArray.getJSONObject(index);
                // getString and getInt throw on a missing key, which ends the loop at that entry.
                String id = value.getString("id");
                groupBean.id = id;
                String user_id = value.getString("user_id");
                groupBean.user_id = user_id;
                String room_name = value.getString("room_name");
                groupBean.room_name = room_name;
                int count = value.getInt("device_count");
                groupBean.count = count;

                arrays.add(groupBean);
            }


            int len = jsonArray.length();
        } catch (Exception e) {

        }
    }

    private void addSubmmit() {
        String groupName = et_group_name.getText().toString();
        // The name is used as typed, without trimming, both for the duplicate check and in the
        // request body.
        if (!StringUtils.isEmpty(groupName)) {

            for (GroupBean groupBean : arrays) {
                // Exact, case-sensitive match. On a clash the field is cleared and nothing is
                // sent.
                if (groupBean.room_name.equals(groupName)) {
                    toastWarring("分组名称已经存在");
                    et_group_name.setText("");
                    return;
                }
            }

            request = NoHttp.createStringRequest(HttpServer.Group(), RequestMethod.POST);

            // Body is {"room_name": name}, built with Gson's JsonObject so quotes in the name are
            // escaped.
            JsonObject value = new JsonObject();
            value.addProperty("room_name", groupName);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(value.toString());
            // Uses request code 0; the reply goes to roomAddListener.
            CallServer.getRequestInstance().add(this, 0, request, roomAddListener, false, false);
        } else {
            toastWarring("请填写分组名称");
        }
    }


    HttpListener<String> roomAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String content = response.get();
                    L.i(content);
                    handleRoomAddData(content);
                }
            } else {
                // On any non-200 reply the toast shows the server's "message" field; "创建失败"
                // remains if the field is missing or reading it throws.
                String data = response.get();
                JSONObject jsonObject = JSON.j().baseparse(data);
                String msg = "创建失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {

                }
                toastError(msg);

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private void handleRoomAddData(String content) {
        // If room_name, id or device_count is missing, getString throws and the exception message
        // is toasted instead. Only id is used afterwards.
        JSONObject jsonObject = JSON.j().baseparse(content);
        try {
            String room_name = jsonObject.getString("room_name");
            String id = jsonObject.getString("id");
            String device_count = jsonObject.getString("device_count");

            // With devices chosen, they are assigned to the new group before the screen closes;
            // otherwise it closes at once.
            if (devices.size() > 0) {
                updateSubmmit(id);
            } else {
                updateHandle();
            }
        } catch (Exception e) {
            toastError(e.getMessage());
        }
    }


    /**
     * PUTs {"id": [deviceId, ...]} to the group's assignment URL; two devices "a" and "b" give
     * {"id":["a","b"]}. The JSONException comes from put and is caught by handleRoomAddData.
     */
    private void updateSubmmit(String groupId) throws JSONException {

        ArrayList<String> pos = new ArrayList<>();
        for (int index = 0; index < devices.size(); index++) {
            DeviceBean deviceBean = devices.get(index);
            pos.add(deviceBean.id);
        }

        // An empty id list skips the request but still posts the ADD event and closes.
        if (pos.size() <= 0) {
            updateHandle();
            return;
        }

        String url = HttpServer.EarDistribute(groupId);
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        ArrayList<String> ids = new ArrayList<>();
        for (String str : pos) {
            ids.add(str);
        }

        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();

        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        // Uses request code 1; the reply goes to updateListener.
        CallServer.getRequestInstance().add(activity, 1, request, updateListener, true, true);
    }

    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 posts the event and closes; a 200 reply takes no action. Any other code
            // toasts the server's "message", falling back to "操作失败".
            if (responseCode == 200) {

            } else if (responseCode == 201) {
                updateHandle();
            } else {
                String data = response.get();
                JSONObject jsonObject = JSON.j().baseparse(data);
                String msg = "操作失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {

                }
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 201) {
            }
        }
    };

    /**
     * The event carries index 0, type "ADD" and a new, empty GroupBean rather than the created
     * group, so subscribers learn only that a group was added. finish() runs after the post.
     */
    private void updateHandle() {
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
        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventChooseDevice(EventChooseDevice eventChooseDevice) {
        if (eventChooseDevice != null) {
            // The list is replaced, not merged, and the label shows its size.
            devices = eventChooseDevice.datas;
            tv_device_num.setText("" + devices.size());
        }
    }
}
