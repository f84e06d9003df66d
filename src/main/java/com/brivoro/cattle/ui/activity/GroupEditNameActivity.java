/*
 * Renames an existing group. When opened with the UPDATE extra, it takes the GroupBean and its
 * index from an EventGroupUpdate under DATA, puts the current name in the field, and fetches all
 * groups so a new name can be checked locally. Submitting checks that the trimmed name is
 * non-empty, changed and not already used, then sends a PUT with room_name. On 201 it writes the
 * name into the same GroupBean, posts an UPDATE event with the original index, and closes. Without
 * UPDATE, the submit button does nothing.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupEditNameActivity extends BaseActivity implements ToolBarClick {

    /**
     * Intent extra key for the EventGroupUpdate that carries the group.
     */
    public static final String DATA = "ROOM-DATA";
    /**
     * Intent extra whose presence alone switches the screen into rename mode.
     */
    public static final String UPDATE = "DATA-UPDATE";
    private Button btn_submmit;
    private EditText et_group_name;
    private GroupBean groupBean;
    private Request<String> request = null;
    private EventGroupUpdate eventGroupUpdate;
    /**
     * Set only in rename mode; clickListener submits only when it is true.
     */
    private boolean update = false;
    /**
     * Original name, used to reject a submit that changes nothing.
     */
    private String name;
    private String id;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_edit_name);
        setToolBar();
        btn_submmit = (Button) findViewById(R.id.btn_submmit);
        btn_submmit.setOnClickListener(this);
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        // The watcher trims the input on every change to keep it within the length limit.
        et_group_name.addTextChangedListener(textWatcher);
    }

    /**
     * toolbar布局
     */
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑组名",
                "确认", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    protected void initData() {
        if (getIntent().hasExtra(UPDATE)) {
            update = true;
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                    "编辑组名", "", null, visible, visible, invisible, gone);
            btn_submmit.setText("确认");

            eventGroupUpdate = (EventGroupUpdate)
                    getIntent().getSerializableExtra(DATA);
            // This same GroupBean instance is changed later in updateHandle and sent on in the new
            // event.
            groupBean = (GroupBean) eventGroupUpdate.object;
            name = groupBean.room_name;
            id = groupBean.id;
            et_group_name.setText(name);
            // The duplicate-name check only sees other groups once this request's answer has been
            // handled.
            getAllRooms();
        } else {
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                    "编辑组名", "", null, visible, visible, invisible, gone);
        }
    }

    // 限制组名长度：ASCII 字符计 1，其他字符计 2，总计不超过 10
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            int mTextMaxlenght = 0;
            Editable editable = et_group_name.getText();
            // Weights are counted on the trimmed text, so a cut also drops leading and trailing
            // spaces.
            String str = editable.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char single = str.charAt(i);
                // Characters from space to 'z' weigh 1; everything else weighs 2, including '{',
                // '|', '}' and '~'. For example, "abc" plus four two-weight characters reaches 11
                // at index 6, so the text is cut to substring(0, 6), which weighs 9.
                if (single >= ' ' && single <= 'z') {
                    mTextMaxlenght++;
                } else {
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    String newStr = str.substring(0, i);
                    // setText fires this watcher again, but the shorter text is within the limit,
                    // so the second pass cuts nothing.
                    et_group_name.setText(newStr);
                    editable = et_group_name.getText();
                    int newLen = editable.length();
                    // Keeps the cursor inside the shortened text.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };

    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.btn_submmit:
                if (update) {
                    updateSubmmit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the submitted name until updateHandle copies it into the group.
     */
    private String name_ = "";

    private void updateSubmmit() {

        name_ = et_group_name.getText().toString().trim();
        if (StringUtils.isEmpty(name_)) {
            toast("请填写分组名称");
        } else {
            // An unchanged name gets the same prompt as an empty one.
            if (!name_.equals(name)) {
                // An exact, case-sensitive match against a loaded group name clears the field and
                // stops the submit.
                for (GroupBean bean : arrays) {
                    if (bean.room_name.equals(name_)) {
                        toastWarring("分组名称已经存在");
                        et_group_name.setText("");
                        return;
                    }
                }
                // The group id is appended to the DeleteGroup() base and sent as a PUT with a body
                // of {"room_name": newName}.
                String url = HttpServer.DeleteGroup() + this.id;
                request = NoHttp.createStringRequest(url, RequestMethod.PUT);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("room_name", name_);
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(jsonObject.toString());
                CallServer.getRequestInstance().add(this, 0, request, updateListener, true, true);
            } else {
                toast("请填写分组名称");
            }
        }
    }

    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 201 counts as success; any other code shows the server's "message" field, or
            // the default text.
            if (response.getHeaders().getResponseCode() == 201) {
                String jsonSTr = response.get();
                L.i(jsonSTr);
                updateHandle(jsonSTr);
            } else {
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "修改失败";
                try {
                    // Any exception while reading the message keeps the default text.
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                }
                toastError(msg);
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failure callback that still carries 201 is treated as success, with empty content.
            if (response.getHeaders().getResponseCode() == 201) {
                updateHandle("");
            }
        }
    };

    private void updateHandle(String content) {
        groupBean.room_name = name_;
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        // Reusing the incoming index lets receivers find which entry in their list to update.
        eventUpdate.index = eventGroupUpdate.index;
        eventUpdate.object = groupBean;
        eventUpdate.type = "UPDATE";
        EventBus.getDefault().post(eventUpdate);
        finish();
    }

    //返回
    public void leftImgClick() {
        finish();
    }

    public void rightImgClick() {
    }

    public void rightTextClick() {
    }


    private void getAllRooms() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // what is 0; httpListener does not check it.
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                response.getHeaders().getValues("X-Result-Count");
                String jsonStr = response.get();
                handleData(jsonStr);

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private ArrayList<GroupBean> arrays = new ArrayList<>();

    private void handleData(String content) {
        // Each answer replaces the whole list of known group names.
        arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                GroupBean groupBean = new GroupBean();
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                // getString and getInt throw when a field is missing; the catch then ends parsing
                // and keeps the groups added so far.
                String id = jsonItem.getString("id");
                groupBean.id = id;
                String user_id = jsonItem.getString("user_id");
                groupBean.user_id = user_id;
                String room_name = jsonItem.getString("room_name");
                groupBean.room_name = room_name;
                int count = jsonItem.getInt("device_count");
                groupBean.count = count;
                arrays.add(groupBean);
            }
            jsonArray.length();
        } catch (Exception e) {
        }
    }

}
