/*
 * Edits an existing group's name and description and shows how many devices it holds. initData
 * takes the GroupBean passed in under the TAG extra. With the ISID extra present, it first fetches
 * the group from the server and fills the fields from that copy; otherwise it fills them from the
 * passed bean. In both cases it loads every group into rooms. Saving from the toolbar checks the
 * trimmed name against rooms, sends a PUT and, on a 201 reply, posts an EventGroupUpdate and
 * finishes. EventBus registration in initView and removal in onDestroy bracket the two subscribers
 * that update the name and the device count.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventGroupDevice;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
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

/**
 * 牲畜分组：编辑
 */
public class AnimalGroupUpdateStepNewActivity extends BaseActivity implements ToolBarClick {
    /**
     * Used as the intent extra key under which the GroupBean to edit arrives.
     */
    public static final String TAG = "[AnimalGroupUpdateStepActivity.calss]";
    private EditText et_group_name, et_group_description;
    private TextView tv_selected_device;// 已选择设备数量
    /**
     * Every request this screen builds is stored here, and each new one overwrites it, so the
     * field refers only to the latest request.
     */
    private Request<String> request;
    /**
     * The group being edited. Its id builds the PUT URL and keeps the group itself out of the
     * duplicate-name check, and handleDataRoomInfo replaces it with the server copy.
     */
    public GroupBean group;
    /**
     * Only the presence of this extra is tested, never its value.
     */
    public static final String ISID = "[is_id]";

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_animal_group_edit_step);
        setToolBar();
        // Registered before any data loads so onEventEditName and onEventGroupDevice can receive
        // events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        // Attaches the weighted length limit defined at the end of the class to the name field.
        et_group_name.addTextChangedListener(textWatcher);
        tv_selected_device = (TextView) findViewById(R.id.tv_selected_device);
        et_group_description = (EditText) findViewById(R.id.et_group_description);
        findViewById(R.id.rl_choose).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        // The "保存" text on the right reaches rightTextClick, which runs updateSubmmit.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑分组", "保存", null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Without the TAG extra nothing is loaded and the fields stay empty.
        if (getIntent().hasExtra(TAG)) {
            group = (GroupBean) getIntent().getSerializableExtra(TAG);
            // In this branch the fields are not filled yet, because handleDataRoomInfo fills them
            // once the server copy arrives; the right text reads "完成" instead of "保存".
            if (getIntent().hasExtra(ISID)) {
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑分组", "完成", null, visible, visible, visible, gone);
                setToolbarClick(this);
                getRoomInfo();
            } else {
                deaView();
                setDeviceCount(group.count);
            }
            // Requests run asynchronously, so until this list arrives rooms is empty and a save
            // finds no duplicate.
            getAllRooms();
        }
    }

    private void deaView() {
        // String concatenation turns a null field into the text "null" instead of throwing.
        et_group_name.setText(group.room_name + "");
        et_group_description.setText(group.description + "");
    }

    private void setDeviceCount(int count) {
        tv_selected_device.setText(count + "");
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_choose:
                // Opens the device editor for this group; the new device count comes back through
                // onEventGroupDevice.
                updateMethod();
                break;
        }
    }

    /**
     * Only room_name reaches the field; the description and the group field stay unchanged. The
     * event posted by updateHandle also reaches this subscriber while it is still registered, so
     * the name field is set from a newly constructed GroupBean just before finish.
     */
    @Subscribe
    public void onEventEditName(EventGroupUpdate eventUpdate) {
        if (eventUpdate.object instanceof GroupBean) {
            // 重命名
            GroupBean group = (GroupBean) eventUpdate.object;
            et_group_name.setText(group.room_name);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 保存数据
     */
    private void updateSubmmit() {
        // Both values are trimmed, so surrounding spaces are neither compared nor sent.
        String name_ = et_group_name.getText().toString().trim();
        String description = et_group_description.getText().toString().trim();
        // When StringUtils.isEmpty reports the name empty, nothing is sent and "请填写分组名称" is shown.
        if (!StringUtils.isEmpty(name_)) {
            // The match is exact and case-sensitive against every other loaded group. Renaming
            // group 7 to "A" while group 9 is named "A" clears the field and stops. Keeping group
            // 7's own current name passes, because the ids match.
            for (GroupBean group : rooms) {
                if (group.room_name.equals(name_) && !this.group.id.equals(group.id)) {
                    toastWarring("分组名称已经存在");
                    et_group_name.setText("");
                    return;
                }
            }

            // The URL is HttpServer.DeleteGroup() with the group id appended, sent with the PUT
            // method.
            String url = HttpServer.DeleteGroup() + group.id;
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("room_name", name_);
            // An empty description leaves the key out of the body altogether.
            if (!description.isEmpty()) {
                jsonObject.addProperty("description", description);
            }
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(jsonObject.toString());
            // Request id 0; the reply goes to updateListener.
            CallServer.getRequestInstance().add(this, 0, request, updateListener, true, true);
        } else {
            toast("请填写分组名称");
        }
    }

    /**
     * 更新数据完毕
     */
    private void updateHandle() {
        // Subscribers learn only that a change happened: the payload is a new, empty GroupBean
        // with type "ADD" and index 0, not the edited group.
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = 0;
        eventUpdate.object = new GroupBean();
        eventUpdate.type = "ADD";
        EventBus.getDefault().post(eventUpdate);
    }

    /**
     * 保存数据服务器返回监听
     */
    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 201 counts as success. A 200 or any other code shows "修改失败" and keeps the
            // screen open with its input.
            if (response.getHeaders().getResponseCode() == 201) {
                String jsonSTr = response.get();
                // The reply body is only logged, never parsed.
                L.i(jsonSTr);
                updateHandle();
                finish();
            } else {
                toastError("修改失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("修改失败");
        }
    };

    // 全部房间列表信息
    private void getAllRooms() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0,
                request, httpRoomListener, false, false);
    }

    private HttpListener<String> httpRoomListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Non-200 replies and failures are ignored, leaving rooms as it was, which is empty on
            // the first load.
            if (responseCode != 200) {
                return;
            }

            // A HEAD reply carries no body to parse.
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            // The result-count header is read, but its value is discarded.
            response.getHeaders().getValues("X-Result-Count");
            String jsonStr = response.get();
            handleRoomsData(jsonStr);
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * Cache of all groups, used only by the duplicate-name check in updateSubmmit.
     */
    private ArrayList<GroupBean> rooms = new ArrayList<>();

    /**
     * 解析全部房间列表数据
     *
     * @param content
     */
    private void handleRoomsData(String content) {
        // The list is cleared first so a reload replaces it. If parsing throws part way, groups
        // read before the failure remain and the rest are dropped.
        rooms.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                GroupBean bean = new GroupBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString and getInt throw when a key is missing, which ends the loop through
                // the empty catch below.
                String id = jsonObject.getString("id");
                bean.id = id;

                String user_id = jsonObject.getString("user_id");
                bean.user_id = user_id;

                String room_name = jsonObject.getString("room_name");
                bean.room_name = room_name;

                int count = jsonObject.getInt("device_count");
                bean.count = count;

                rooms.add(bean);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 编辑关联设备
     */
    private void updateMethod() {
        Intent intent = new Intent(activity, AnimalGroupAddStepDeviceNewActivity.class);
        // The device screen receives the update flag and the current group wrapped in an "UPDATE"
        // event under "ROOM-DATA".
        intent.putExtra("DATA-UPDATE", true);
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.object = group;
        eventUpdate.type = "UPDATE";
        intent.putExtra("ROOM-DATA", eventUpdate);
        startActivity(intent);
    }

    /**
     * 编辑状态获取房间信息
     */
    private void getRoomInfo() {
        // Called only when the ISID extra is present.
        String url = HttpServer.GetRoomById(group.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0,
                request, httpListenerRoomInfo, false, true);
    }

    private HttpListener<String> httpListenerRoomInfo = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // On a non-200 reply or a failure the fields stay unfilled.
            if (responseCode != 200) {
                return;
            }
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            String jsonStr = response.get();
            handleDataRoomInfo(jsonStr);
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * 解析分组数据
     *
     * @param content
     */
    private void handleDataRoomInfo(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            // When getGroupData returns null, the intent's group is kept and the fields stay
            // empty.
            GroupBean bean = JSONUtils.getGroupData(jsonObject);
            if (bean != null) {
                // From here on, the save and the duplicate check use the server copy's id.
                group = bean;
                deaView();
                setDeviceCount(group.count);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 分组下的设备数量的改变
     *
     * @param event
     */
    @Subscribe
    public void onEventGroupDevice(EventGroupDevice event) {
        // Only the label changes; group.count keeps its old value.
        setDeviceCount(event.count);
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
        updateSubmmit();
    }

    // 限制分组名称长度：ASCII 字符计 1，其他字符计 2，总计不超过 10
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence t, int start, int before, int count) {
            // The weighted length restarts at zero on every change and is computed over the whole
            // trimmed text, not just the inserted part.
            int mTextMaxlenght = 0;
            Editable editable = et_group_name.getText();
            String str = editable.toString().trim();
            // The cursor position is saved before the rewrite, because setText resets the
            // selection.
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // The range ' ' to 'z' weighs 1 and covers digits, letters and most punctuation.
                // '{', '|', '}', '~' and any non-ASCII character weigh 2.
                if (c >= ' ' && c <= 'z') {
                    mTextMaxlenght++;
                } else {
                    mTextMaxlenght += 2;
                }
                // Example: "abcdefghi" weighs 9, and typing a Chinese character makes 11, so the
                // text is cut back to "abcdefghi". After "abcdefgh" (8), the same character fits
                // at exactly 10.
                if (mTextMaxlenght > 10) {
                    // Keeps only the characters before the one that crossed the limit; because str
                    // is trimmed, surrounding spaces are dropped as well.
                    String newStr = str.substring(0, i);
                    // setText fires this watcher again, but the shortened text weighs at most 10,
                    // so that pass changes nothing and the recursion ends.
                    et_group_name.setText(newStr);
                    editable = et_group_name.getText();
                    int newLen = editable.length();
                    // The saved cursor is clamped to the new length; for example, a cursor at 10
                    // in a text cut to 9 characters moves to 9.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                    // Stops at the first crossing, since everything after it has been cut.
                    break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
