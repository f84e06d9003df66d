/*
 * Edits an existing animal group's name and description, then passes the group on to the device
 * step. initData takes the group from the Intent extra keyed TAG. If the ISID extra is present it
 * refetches the group from the server; otherwise it fills the fields from the passed bean. In both
 * cases it loads all groups into rooms for the duplicate check. The toolbar's next action PUTs the
 * change, and on 201 it posts an EventGroupUpdate, opens AnimalGroupAddStepDeviceActivity with the
 * group and finishes.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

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

public class AnimalGroupUpdateStepActivity extends BaseActivity implements ToolBarClick {
    /**
     * In this class it serves as the Intent extra key that carries the GroupBean to edit.
     */
    public static final String TAG = "[AnimalGroupUpdateStepActivity.calss]";
    /**
     * Only the presence of this extra is checked; its value is never read here.
     */
    public static final String ISID = "[is_id]";
    private EditText et_group_name;
    private EditText et_group_description;
    private Request<String> request;
    /**
     * Set in initData and possibly replaced by handleDataRoomInfo. Its id is the target of the
     * PUT, so a submit needs it to be non-null.
     */
    public GroupBean group;

    /**
     * 编辑框的监听事件
     */
    TextWatcher textWatcher = new TextWatcher() {//输入--5个汉字或10个字符内
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Chars from space to 'z' count 1 and all others count 2, and the input is cut before
            // the char that takes the total past 10. Example: 'abcd' plus four Chinese chars
            // reaches 12 at index 7, so the text is cut to 'abcd' plus three Chinese chars, a
            // weight of 10.
            int mTextMaxlenght = 0;
            Editable editable = et_group_name.getText();
            String str = editable.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= 0x0020 && c <= 'z') {//如果是英文字母、数字和符号字符还占用1个字节
                    mTextMaxlenght++;
                } else {//中文和更多的符号都占用2个字节
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    // setText runs this watcher again on text that now fits. Trimming also removes
                    // edge spaces, and the cursor is clamped to the new length.
                    String newStr = str.substring(0, i);
                    et_group_name.setText(newStr);
                    editable = et_group_name.getText();
                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_animal_group_add_step_new);
        setToolBar();
        // Registered before any field is filled; it receives EventGroupUpdate and EventGroupDevice
        // until onDestroy.
        EventBus.getDefault().register(this);
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        et_group_name.addTextChangedListener(textWatcher);
        et_group_description = (EditText) findViewById(R.id.et_group_description);


    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑分组", "下一步", null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Without the TAG extra nothing is loaded and group stays null.
        if (getIntent().hasExtra(TAG)) {
            group = (GroupBean) getIntent().getSerializableExtra(TAG);
            if (getIntent().hasExtra(ISID)) {
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑分组", "下一步", null, visible, visible, visible, gone);
                setToolbarClick(this);
                // The fields keep their layout values until the refetch returns and
                // handleDataRoomInfo fills them.
                getRoomInfo();
            } else {
                deaView();
                setDeviceCount(group.count);
            }
            // Runs after either branch so that rooms is ready for the duplicate check; it stays
            // empty until the reply arrives.
            getAllRooms();
        }
    }

    private void deaView() {
        // Concatenating with "" turns a null field into the text null.
        et_group_name.setText(group.room_name + "");
        et_group_description.setText(group.description + "");
    }

    private void setDeviceCount(int count) {

    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_choose:
                // The rl_choose row skips saving and opens the device step with the group as it is
                // currently held.
                updateMethod();
                break;
        }
    }

    @Subscribe
    public void onEventEditName(EventGroupUpdate event) {
        // Events whose object is not a GroupBean are ignored. This activity is registered, so the
        // blank bean posted by its own updateHandle also arrives here, and that bean's room_name
        // is written into the name field.
        if (event.object instanceof GroupBean) {
            GroupBean group = (GroupBean) event.object;
            et_group_name.setText(group.room_name);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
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

    private void updateSubmmit() {
        String name = et_group_name.getText().toString().trim();
        final String description = et_group_description.getText().toString().trim();
        if (!StringUtils.isEmpty(name)) {
            boolean bf = false;
            for (GroupBean group : rooms) {
                // A match on the group's own id is skipped, so keeping the current name passes.
                // Example: renaming group 7 to a name held only by group 7 is sent, while a name
                // held by group 9 warns and clears the field.
                if (group.room_name.equals(name) && !this.group.id.equals(group.id)) {
                    bf = true;
                    break;
                }
            }
            if (bf) {
                toastWarring("分组名称已经存在");
                et_group_name.setText("");
                return;
            }
            // PUT to the DeleteGroup base path plus the group id; an empty description is left out
            // of the body.
            final String url = HttpServer.DeleteGroup() + this.group.id;
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            JsonObject object = new JsonObject();
            object.addProperty("room_name", name);
            if (!description.isEmpty()) object.addProperty("description", description);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(object.toString());
            CallServer.getRequestInstance().add(this, 0, request, updateListener, true, true);
        } else {
            toast("请填写分组名称");
        }
    }

    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            // Only 201 counts as success. On success, listeners are notified, the device step
            // opens and this screen finishes, in that order.
            if (code == 201) {
                String jSonSTr = response.get();
                L.i(jSonSTr);
                updateHandle();
                updateMethod();
                finish();
            } else {
                String message = "修改失败";
                toastError(message);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            String message = "修改失败";
            toastError(message);
        }
    };

    private void updateHandle() {
        // Posts type ADD with index 0 and a blank GroupBean, which signals a change without
        // carrying the edited group.
        EventGroupUpdate updateEvent = new EventGroupUpdate();
        updateEvent.index = 0;
        updateEvent.object = new GroupBean();
        updateEvent.type = "ADD";
        EventBus.getDefault().post(updateEvent);
    }

    /*请求所有分组*/
    private void getAllRooms() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpRoomListener, false, false);
    }

    private HttpListener<String> httpRoomListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            // Only a 200 reply with a body reaches handleRoomsData; on any other result rooms
            // stays empty, so every name passes the duplicate check.
            if (code == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    response.getHeaders().getValues("X-Result-Count");
                    String jSonStr = response.get();
                    handleRoomsData(jSonStr);
                }
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private ArrayList<GroupBean> rooms = new ArrayList<>();

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleRoomsData(String content) {
        // Cleared first so a reload replaces the list. Each element needs id, user_id, room_name
        // and an int device_count; the first element missing one throws, and only earlier groups
        // are kept.
        rooms.clear();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                GroupBean bean = new GroupBean();
                JSONObject object = array.getJSONObject(i);
                String id = object.getString("id");
                bean.id = id;
                String user_id = object.getString("user_id");
                bean.user_id = user_id;
                String room_name = object.getString("room_name");
                bean.room_name = room_name;
                int count = object.getInt("device_count");
                bean.count = count;
                rooms.add(bean);
            }

            array.length();
        } catch (Exception e) {
        }

    }

    private void updateMethod() {
        // Sends the group as an UPDATE event under ROOM-DATA with DATA-UPDATE and add_type set. It
        // does not finish this activity itself; only the success path finishes afterwards.
        Intent intent = new Intent(activity, AnimalGroupAddStepDeviceActivity.class);
        intent.putExtra("DATA-UPDATE", true);
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.object = group;
        eventUpdate.type = "UPDATE";
        intent.putExtra("ROOM-DATA", eventUpdate);
        intent.putExtra("add_type", true);
        startActivity(intent);
    }

    private void getRoomInfo() {
        // Fetches the single group by the id of the passed bean; only a 200 reply with a body is
        // used.
        String url = HttpServer.GetRoomById(group.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerRoomInfo, false, true);
    }

    private HttpListener<String> httpListenerRoomInfo = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            if (code == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jSonStr = response.get();
                    handleDataRoomInfo(jSonStr);
                }
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private void handleDataRoomInfo(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            // A null result leaves group and the fields unchanged; otherwise the server's copy
            // replaces group, so its id is the one the later PUT uses. Parse errors are dropped.
            GroupBean data = JSONUtils.getGroupData(obj);
            if (data != null) {
                group = data;
                deaView();
                setDeviceCount(group.count);
            }
        } catch (Exception e) {
        }

    }

    @Subscribe
    public void onEventGroupDevice(EventGroupDevice event) {
        setDeviceCount(event.count);
    }
}
