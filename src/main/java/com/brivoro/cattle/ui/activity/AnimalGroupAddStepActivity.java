/*
 * First step of creating a group. It loads the existing groups, takes a weighted-length-capped
 * name and an optional description, and when the toolbar's right text is tapped it hides the
 * keyboard and POSTs the new group. A 200 reply builds groupBean from the response, posts an ADD
 * EventGroupUpdate and sets isCreated. It then opens AnimalGroupAddStepDeviceActivity with an
 * UPDATE event wrapping that group and closes. arrays feeds the duplicate-name check, devices is
 * filled by EventChooseDevice, and request is reassigned for every call. updateSubmmit with
 * updateListener renames the created group through a PUT and needs groupBean to be set first.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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
import org.json.JSONObject;

public class AnimalGroupAddStepActivity extends BaseActivity implements ToolBarClick {

    private EditText et_group_name;
    private EditText et_group_description;
    private Request<String> request = null;
    /**
     * Replaced by onEventChooseDevice, and passed to DeviceListActivity as the current selection.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();
    /**
     * Becomes true only in handleRoomAddData, after a 200 reply to the create request has been
     * parsed.
     */
    private boolean isCreated = false;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_animal_group_add_step_new);
        setToolBar();

        et_group_name = (EditText) findViewById(R.id.et_group_name);
        et_group_name.addTextChangedListener(textWatcher);
        et_group_description = (EditText) findViewById(R.id.et_group_description);

        // Needed for onEventChooseDevice; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Limits the name to a weight of 10, counting codes 32 to 122 as 1 and any other character as
     * 2. "abcdefghijk" is cut to "abcdefghij", and a sixth Chinese character (weight 12) is cut
     * off to leave five.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            int mTextMaxlenght = 0;
            Editable e = et_group_name.getText();
            // Trimmed before weighing, so a truncated result also loses its leading and trailing
            // whitespace.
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
                    // Keeps only the characters before the one that broke the limit.
                    String newStr = str.substring(0, index);
                    // setText re-triggers this watcher; the shorter text passes, so there is no
                    // further change.
                    et_group_name.setText(newStr);
                    e = et_group_name.getText();
                    int newLen = e.length();

                    // Restores the previous cursor end, clamped to the new length.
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
        // The right-side text "下一步" calls rightTextClick, which creates the group.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建分组", "下一步", null,
                visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Before this reply arrives, arrays is empty and no duplicate can be found.
        getAllRooms();
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_choose:
                Intent ki_ = new Intent(activity, DeviceListActivity.class);
                // The selection returns as an EventChooseDevice event, not an activity result.
                ki_.putExtra("ActionRequest-DATA", devices);
                startActivity(ki_);
                break;

            case R.id.btn_animal_add: {
                // 分组创建成功后才进入添加设备
                if (!isCreated)
                    return;
                updateMethod();
            }
            break;
        }
    }

    /**
     * Set by handleRoomAddData from the create reply and holding only room_name and id; null
     * before that.
     */
    private GroupBean groupBean = null;

    /**
     * Opens the device step with DATA-UPDATE and add_type both true and a ROOM-DATA event of type
     * "UPDATE" wrapping groupBean. It then finishes, so going back skips this screen.
     */
    private void updateMethod() {
        Intent intent = new Intent(activity, AnimalGroupAddStepDeviceActivity.class);
        intent.putExtra("DATA-UPDATE", true);
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.object = groupBean;
        eventUpdate.type = "UPDATE";
        intent.putExtra("ROOM-DATA", eventUpdate);
        intent.putExtra("add_type", true);
        startActivity(intent);
        finish();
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
        // 先只创建分组
        hideKeyboard();
        addSubmmit();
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
                // A HEAD reply carries no body to parse.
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
        // Reloads replace the list. A parse failure keeps the entries read so far and is
        // swallowed.
        arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int index = 0; index < jsonArray.length(); index++) {
                GroupBean groupBean = new GroupBean();
                JSONObject value = jsonArray.getJSONObject(index);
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
        // Both fields are trimmed, so "  herd " is checked and sent as "herd".
        String groupName = et_group_name.getText().toString().trim();
        String description = et_group_description.getText().toString().trim();
        if (!StringUtils.isEmpty(groupName)) {

            for (GroupBean groupBean : arrays) {
                // Exact, case-sensitive comparison. On a clash the name field is cleared and no
                // request is made.
                if (groupBean.room_name.equals(groupName)) {
                    toastWarring("分组名称已经存在");
                    et_group_name.setText("");
                    return;
                }
            }
            request = NoHttp.createStringRequest(HttpServer.Group(), RequestMethod.POST);

            // room_name is always sent and description only when non-empty, for example
            // {"room_name":"A","description":"x"}.
            JsonObject value = new JsonObject();
            value.addProperty("room_name", groupName);
            if (!description.isEmpty()) {
                value.addProperty("description", description);
            }
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(value.toString());
            // Uses request code 0; the reply goes to roomAddListener.
            CallServer.getRequestInstance().add(this, 0, request, roomAddListener, true, true);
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
                // Any non-200 reply shows the fixed "创建失败" text; the body is not read.
                String msg = "创建失败";
                toastError(msg);

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private void handleRoomAddData(String content) {
        JSONObject jsonObject = JSON.j().baseparse(content);
        try {
            // getString throws on a missing room_name, id or device_count, and the catch toasts
            // the exception message instead of continuing.
            String room_name = jsonObject.getString("room_name");
            String id = jsonObject.getString("id");
            String device_count = jsonObject.getString("device_count");
            groupBean = new GroupBean();
            groupBean.room_name = room_name;
            groupBean.id = id;
            // Order matters: the ADD event is posted and isCreated is set before updateMethod,
            // which finishes this screen.
            updateHandle();
            toastSusses("分组创建成功");
            isCreated = true;
            updateMethod();
        } catch (Exception e) {
            toastError(e.getMessage());
        }
    }


    private void updateSubmmit() {

        // Unlike addSubmmit, the name is not trimmed here.
        String groupName = et_group_name.getText().toString();
        String description = et_group_description.getText().toString().trim();
        if (!StringUtils.isEmpty(groupName)) {

            for (GroupBean groupBean : arrays) {
                if (groupBean.room_name.equals(groupName)) {
                    toastWarring("分组名称已经存在");
                    et_group_name.setText("");
                    return;
                }
            }

            // The URL is the DeleteGroup base with the group id appended. groupBean must already
            // be set by handleRoomAddData, or this dereference throws.
            String url = HttpServer.DeleteGroup() + groupBean.id;
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);

            // Same body shape as the create request: room_name, plus description when it is
            // non-empty.
            JsonObject value = new JsonObject();
            value.addProperty("room_name", groupName);
            if (!description.isEmpty()) {
                value.addProperty("description", description);
            }
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(value.toString());
            // Uses request code 0; the reply goes to updateListener.
            CallServer.getRequestInstance().add(this, 0, request, updateListener, true, true);
        } else {
            toast("请填写分组名称");
        }
    }

    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Here 201 means success: it posts the ADD event and closes. Any other code, and
            // onFailed below, toasts "修改失败".
            if (responseCode == 201) {
                String content = response.get();
                L.i(content);
                updateHandle();
                finish();
            } else {
                String msg = "修改失败";
                toastError(msg);

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String msg = "修改失败";
            toastError(msg);
        }
    };


    /**
     * Posts index 0, type "ADD" and an empty GroupBean. Unlike the plain add screen, it does not
     * finish; the callers decide.
     */
    private void updateHandle() {
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = 0;
        eventUpdate.object = new GroupBean();
        eventUpdate.type = "ADD";
        EventBus.getDefault().post(eventUpdate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventChooseDevice(EventChooseDevice eventChooseDevice) {
        if (eventChooseDevice != null) {
            // Only the list is kept; nothing is shown for it on this screen.
            devices = eventChooseDevice.datas;
        }
    }

    /**
     * 关闭键盘
     */
    private void hideKeyboard() {
        // Returns early when there is no focused view or window token. HIDE_NOT_ALWAYS does not
        // close a keyboard that was opened with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        if (imm.isActive()) {
            View view = getCurrentFocus();
            if (view == null)
                return;
            IBinder b = view.getWindowToken();
            if (b == null)
                return;

            // getCurrentFocus() is queried again here; the checks above found a focused view with
            // a token just before.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
