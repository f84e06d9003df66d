/*
 * Lets the user create a new animal group from a name and an optional description, then rename it
 * or go on to the device step. initData loads all existing groups into arrays, and both submits
 * check the name against that list. The first toolbar confirm POSTs the group. On a 200 reply,
 * handleRoomAddData keeps the returned id in groupBean, shows the add button and sets isCreated.
 * After that the toolbar sends a PUT rename, and the button opens
 * AnimalGroupAddStepDeviceActivity. The activity is registered on EventBus from initView until
 * onDestroy to receive chosen devices, and it posts EventGroupUpdate after each successful create
 * or rename.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class AnimalGroupAddStepNewActivity extends BaseActivity implements ToolBarClick {
    private EditText et_group_name;
    private EditText et_group_description;
    /**
     * Every request below shares this field, and each new request replaces the reference only
     * after the previous one has been queued.
     */
    private Request<String> request = null;
    private Button btn_animal_add;
    /**
     * onEventChooseDevice replaces this list, and it is passed to DeviceListActivity, so the list
     * screen opens with the last choice.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();
    /**
     * Becomes true only after handleRoomAddData reads a complete reply; it switches the toolbar
     * action from create to rename and makes the add button act.
     */
    private boolean isCreated = false;
    /**
     * 编辑框的监听事件
     */
    TextWatcher textWatcher = new TextWatcher() {//输入--5个汉字或10个字符内
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Weighs the trimmed name: chars from space to 'z' count 1 and anything else ('{',
            // '~', Chinese) counts 2. The char that pushes the total past 10 is cut off, together
            // with everything after it. Example: ten letters total 10 and pass, but an eleventh
            // makes 11 at index 10, so the text becomes the first ten. Five Chinese chars total
            // 10, and a sixth gives 12 at index 5, leaving five.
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
                    // setText runs this watcher again, but the shortened text fits, so the second
                    // pass changes nothing. Because str is trimmed, leading or trailing spaces are
                    // also dropped here.
                    String newStr = str.substring(0, i);
                    et_group_name.setText(newStr);
                    editable = et_group_name.getText();
                    int newLen = editable.length();
                    // The old cursor may lie past the shorter text, so it is clamped to the new
                    // end to keep setSelection in range.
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
        setContentView(R.layout.activity_animal_group_add_step);
        setToolBar();
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        et_group_name.addTextChangedListener(textWatcher);
        et_group_description = (EditText) findViewById(R.id.et_group_description);
        btn_animal_add = (Button) findViewById(R.id.btn_animal_add);
        // Clicks go through the BaseActivity listener to clickListener. The button stays hidden
        // until a group exists, because updateMethod needs groupBean.
        btn_animal_add.setOnClickListener(this);
        btn_animal_add.setVisibility(View.GONE);
        // Registered here and released in onDestroy, so that onEventChooseDevice can replace
        // devices.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新增分组", "确认",
                null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Results reach arrays asynchronously, so a submit made before the reply arrives is
        // checked against an empty list.
        getAllRooms();  //获取所有分组名称
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_choose:
                Intent intent = new Intent(activity, DeviceListActivity.class);
                intent.putExtra("ActionRequest-DATA", devices);
                startActivity(intent);
                break;
            case R.id.btn_animal_add:
                // Ignored until creation succeeds, because updateMethod sends groupBean, which is
                // null before then.
                if (isCreated) updateMethod();
                break;
        }
    }

    private void updateMethod() {
        // Hands the created group to the device step as an UPDATE event under ROOM-DATA, then
        // finishes so that back does not return to this form.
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
        // The same toolbar text drives both stages: before creation it POSTs a new group, and
        // afterwards it PUTs a rename of groupBean.
        if (isCreated) {
            updateSubmmit();
        } else {
            hideKeyboard();   //隐藏系统键盘
            addSubmmit();
        }
    }

    /*请求所有分组*/
    private void getAllRooms() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }


    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply with a body is parsed; other codes and onFailed leave arrays
            // unchanged, which is empty on first load.
            int code = response.getHeaders().getResponseCode();
            if (code == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    response.getHeaders().getValues("X-Result-Count");
                    String jSonStr = response.get();
                    handleData(jSonStr);
                }
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private ArrayList<GroupBean> arrays = new ArrayList<>();

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleData(String content) {
        // Cleared first so a reload replaces the list rather than adding to it. Each element must
        // have id, user_id, room_name and an int device_count; the first element missing one
        // throws, and the catch keeps only the groups added before it.
        arrays.clear();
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
                arrays.add(bean);
            }
            array.length();
        } catch (Exception e) {
        }

    }


    private void addSubmmit() {    //新增分组按钮的点击事件
        final String name = et_group_name.getText().toString().trim();
        final String description = et_group_description.getText().toString().trim();
        // The duplicate check is an exact, case-sensitive match against arrays; a match warns,
        // clears the name field and sends nothing.
        if (!StringUtils.isEmpty(name)) {
            boolean bf = false;
            for (GroupBean group : arrays) {
                if (group.room_name.equals(name)) {
                    bf = true;
                    break;
                }
            }
            if (bf) {
                toastWarring("分组名称已经存在");
                et_group_name.setText("");
                return;
            }
            request = NoHttp.createStringRequest(HttpServer.Group(), RequestMethod.POST);
            JsonObject object = new JsonObject();
            object.addProperty("room_name", name);
            // An empty description is left out of the body instead of being sent as an empty
            // string.
            if (!description.isEmpty()) object.addProperty("description", description);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(object.toString());
            CallServer.getRequestInstance().add(this, 0, request, roomAddListener, true, true);
        } else {
            toastWarring("请填写分组名称");
        }

    }

    HttpListener<String> roomAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            // Creation counts as success only on 200, whereas the rename listener expects 201.
            if (code == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jSonSTr = response.get();
                    L.i(jSonSTr);
                    handleRoomAddData(jSonSTr);
                }
            } else {
                String message = "创建失败";
                toastError(message);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleRoomAddData(String content) {
        // room_name, id and device_count must all be present. A missing one throws before
        // groupBean is assigned, so isCreated stays false and the next confirm tries to create
        // again; any exception is shown as an error toast.
        JSONObject object = JSON.j().baseparse(content);
        try {
            String room_name = object.getString("room_name");
            String id = object.getString("id");
            String device_count = object.getString("device_count");
            groupBean = new GroupBean();
            groupBean.room_name = room_name;
            groupBean.id = id;
            // Other screens are notified before the UI switches, and the bean in the event is
            // blank rather than groupBean.
            updateHandle();
            toastSusses("分组创建成功");
            btn_animal_add.setVisibility(View.VISIBLE);
            // The toolbar's right text changes to show that the next confirm renames the group
            // instead of creating one.
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新增分组", "完成", null, visible, visible, visible, gone);
            isCreated = true;
        } catch (Exception e) {
            toastError(e.getMessage());
        }
    }

    private GroupBean groupBean = null;

    private void updateSubmmit() {
        // Trimmed here, as in addSubmmit, so surrounding spaces do not keep a name from matching
        // a stored name.
        String name = et_group_name.getText().toString().trim();
        final String description = et_group_description.getText().toString().trim();
        if (!StringUtils.isEmpty(name)) {
            boolean bf = false;
            // arrays still holds the list fetched at start and lacks the just-created group, so
            // resubmitting its current name passes and is sent as a PUT.
            for (GroupBean group : arrays) {
                if (group.room_name.equals(name)) {
                    bf = true;
                    break;
                }
            }
            if (bf) {
                toastWarring("分组名称已经存在");
                et_group_name.setText("");
                return;
            }
            // The rename targets the HttpServer.DeleteGroup base path with groupBean.id appended,
            // sent as PUT.
            final String url = HttpServer.DeleteGroup() + groupBean.id;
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
            // On 201, other screens are notified and this form closes; any other code keeps the
            // form open with an error toast.
            if (code == 201) {
                String jSonSTr = response.get();
                L.i(jSonSTr);
                updateHandle();
                finish();
            } else {
                String message = "修改失败";
                toastError(message);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            String message = "修改失败";
            toastError(message);
        }
    };

    private void updateHandle() {
        // Sends type ADD with index 0 and an empty GroupBean, so subscribers learn that the groups
        // changed but not which one.
        EventGroupUpdate updateEvent = new EventGroupUpdate();
        updateEvent.index = 0;
        updateEvent.object = new GroupBean();
        updateEvent.type = "ADD";
        EventBus.getDefault().post(updateEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventChooseDevice(EventChooseDevice event) {
        if (event != null) {
            // A null event is ignored; otherwise the chosen list replaces devices by reference.
            devices = event.datas;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips hiding when no view has focus, because the window token comes from the focused
        // view.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
