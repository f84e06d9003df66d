/*
 * Builds a round fence (pasture) from a name, an alert type, and a centre and radius chosen in
 * FenceSelectActivity, then sends it to the server. The chosen location comes back through
 * EventBus as an EventFence. The toolbar's right text then calls createFence, and a 201 reply
 * stores the new id, sets isCreated and shows the add-animal button. After that, the same toolbar
 * text sends updateFence instead, and both paths post EventFenceCreated so subscribers can
 * refresh. The activity registers with EventBus in initView and unregisters in onDestroy.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventFence;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.StringUtils;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/** 画圆栏杆的Activity */
public class FenceAddActivity extends BaseActivity implements ToolBarClick {
    private EditText et_fence_name; // 牧场名称
    private CheckBox cb_fence_out2; // 越出提醒
    private CheckBox cb_fence_in1; // 进入提醒
    private EditText et_radius; // 半径
    private EditText et_area; // 区域面积
    private Button btn_animal_add; // 添加动物按钮
    /**
     * Shared by createFence and updateFence; each call replaces it with a newly built request.
     */
    private Request<String> request = null;
    /**
     * Set only after a 201 create reply whose body yields an id. It switches the toolbar action
     * from create to update and lets the add-animal button act.
     */
    private boolean isCreated = false; // 是否已经创建

    /**
     * Limits the name to a weight of 10, counting characters 32 to 122 as 1 and any other
     * character as 2. For example, nine letters followed by one Chinese character weigh 11, so the
     * text is cut back to the nine letters. Five Chinese characters weigh 10 and fit, but a sixth
     * does not.
     */
    TextWatcher textWatcher = new TextWatcher() { // 输入框监听
        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            int mTextMaxlenght = 0;
            Editable editable = et_fence_name.getText();
            // The weight and the cut are measured on the trimmed text, so a truncation also drops
            // leading and trailing spaces.
            String str = editable.toString().trim();// 得到字符串
            // The cursor position is saved here because setText below resets it.
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char charAt = str.charAt(i);
                if (charAt >= 32 && charAt <= 122) {// 字符的ASC码在如此区间，字节数就+一
                    mTextMaxlenght++;
                } else {
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {// 进行截断
                    // Keeps the characters before the one that pushed the weight past 10. setText
                    // fires this watcher again, but the shorter text weighs 10 or less, so it
                    // passes unchanged.
                    String newStr = str.substring(0, i);
                    et_fence_name.setText(newStr);
                    editable = et_fence_name.getText();
                    int newLen = editable.length();
                    // Clamps the saved cursor to the new length so setSelection gets a valid
                    // index.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };
    /**
     * Last location received from FenceSelectActivity. It stays null until then, and while it is
     * null both create and update are refused.
     */
    private EventFence eventFence = null;
    /**
     * Alert type sent as msg_type: 1 while the entry box is checked, 2 while the exit box is.
     */
    private int msg_type = 0;
    /**
     * Server id of the created fence. It is filled from the create reply, used in the update URL
     * and handed to FenceAddDeviceActivity.
     */
    private String fence_id = "";

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_add_1);
        setToolBar();
        // Registration must happen before the location screen can be opened, so that onEventFence
        // receives its result.
        EventBus.getDefault().register(activity);
        findViewById(R.id.ll_fence_select).setOnClickListener(this);
        btn_animal_add = (Button) findViewById(R.id.btn_animal_add);
        btn_animal_add.setOnClickListener(this);
        // 8 is View.GONE; the button stays hidden until postDevice shows it with 0, which is
        // View.VISIBLE.
        btn_animal_add.setVisibility(8);
        et_fence_name = (EditText) findViewById(R.id.tv_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);

        cb_fence_out2 = (CheckBox) findViewById(R.id.cb_fence_out2);
        // The two boxes act as a radio pair. Checking one sets msg_type, unchecks the other and
        // disables itself, so it can only be cleared by checking the other box, which re-enables
        // it.
        cb_fence_out2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    msg_type = 2;
                    cb_fence_in1.setChecked(false);
                    cb_fence_out2.setEnabled(false);
                } else {
                    cb_fence_out2.setEnabled(true);
                }
            }
        });
        cb_fence_in1 = (CheckBox) findViewById(R.id.cb_fence_in1);
        cb_fence_in1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    msg_type = 1;
                    cb_fence_out2.setChecked(false);
                    cb_fence_in1.setEnabled(false);
                } else {
                    cb_fence_in1.setEnabled(true);
                }
            }
        });
        // Applies the same rule to the layout's starting state, because the listeners only fire on
        // changes. If the entry box is not checked, msg_type starts at 2 and the exit box is
        // locked.
        if (cb_fence_in1.isChecked()) {
            msg_type = 1;
            cb_fence_out2.setChecked(false);
            cb_fence_in1.setEnabled(false);
        } else {
            msg_type = 2;
            cb_fence_in1.setChecked(false);
            cb_fence_out2.setEnabled(false);
        }
        et_radius = (EditText) findViewById(R.id.et_radius);
        et_area = (EditText) findViewById(R.id.et_area);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建牧场", "确认", null, visible, visible,
                visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {}

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.ll_fence_select:
                Intent intent = new Intent(activity, FenceSelectActivity.class);
                // Zero coordinates and radius are passed on every open, even after a location was
                // already chosen.
                intent.putExtra("lng", 0); // 经度
                intent.putExtra("lat", 0); // 纬度
                intent.putExtra("radius", 0); // 半径
                startActivity(intent);
                break;
            case R.id.btn_animal_add:
                // Does nothing until the fence exists, because the next screen needs its id; once
                // it opens, this activity closes.
                if (isCreated) {
                    Intent intentAdd = new Intent(activity, FenceAddDeviceActivity.class);
                    intentAdd.putExtra(FenceAddDeviceActivity.TAG, fence_id);
                    intentAdd.putExtra(FenceAddDeviceActivity.ISADD_TYPE, true);
                    startActivity(intentAdd);
                    finish();
                }

                break;
        }
    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {}

    @Override
    public void rightTextClick() {
        if (!isCreated) {
            createFence(); // 创建围栏
        } else {
            updateFence(); // 修改围栏
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives the chosen centre and radius, keeps them for the request, and writes the radius and
     * area into their fields as text.
     */
    @Subscribe
    public void onEventFence(EventFence eventFence) {
        this.eventFence = eventFence;
        et_radius.setText(eventFence.radius + "");
        et_area.setText(eventFence.area + "");
    }

    /** 创建围栏 */
    private void createFence() {
        String fenceName = et_fence_name.getText().toString().trim();
        // The name is checked before the location, so at most one toast shows per tap.
        if (StringUtils.isEmpty(fenceName)) {
            toast("请填写牧场名称!");
        } else if (eventFence == null) {
            toast("请选取牧场位置!");
        } else {
            try {
                JSONObject jsonAll = new JSONObject();
                jsonAll.put("area_name", fenceName);
                jsonAll.put("msg_type", msg_type);
                jsonAll.put("type", "Round");
                // The picker's radius is sent as distance; together with the centre point it is
                // all that describes the round fence.
                jsonAll.put("distance", eventFence.radius);
                JSONObject jsonPoint = new JSONObject();
                // The centre is converted with gcj_To_84 before sending; element 0 goes out as lat
                // and element 1 as lng.
                double[] latlng = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude, eventFence.center.longitude);
                jsonPoint.put("lat", latlng[0]);
                jsonPoint.put("lng", latlng[1]);
                jsonAll.put("point", jsonPoint);
                String str = jsonAll.toString();
                request = NoHttp.createStringRequest(HttpServer.CreateFence(), RequestMethod.POST);
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(str);
                // The reply is handled in fenceAddListener. Any exception while building the
                // request is swallowed, so nothing is sent and no message shows.
                CallServer.getRequestInstance().add(this, 0, request, fenceAddListener, true, true);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on a 201 create reply, with str holding the response body, whose id field becomes
     * fence_id. If parsing fails, the toast, event and button still appear but isCreated stays
     * false, so the next confirm attempts another create.
     */
    private void postDevice(String str) {
        toastSusses("牧场创建成功");
        eventCreated();
        btn_animal_add.setVisibility(0);
        // Relabels the right toolbar text to 完成, since confirm now means update.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建牧场", "完成", null, visible, visible,
                visible, gone);
        try {
            JSONObject jsonObject = new JSONObject(str);
            fence_id = jsonObject.getString("id");
            isCreated = true;
        } catch (Exception e) {

        }
    }

    HttpListener<String> fenceAddListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 counts as created. A 200 reply does nothing and any other code shows the
            // failure toast.
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {} // 一般不会用到这种请求方式。
            } else if (responseCode == 201) {
                String jsonSTr = response.get();
                L.i(jsonSTr);
                postDevice(jsonSTr);
            } else {
                String msg = "创建失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            String msg = "创建失败";
            toastError(msg);
        }
    };

    private void updateFence() {
        String fenceName = et_fence_name.getText().toString().trim();
        if (StringUtils.isEmpty(fenceName)) {
            toast("请填写牧场名称!");
        } else if (eventFence == null) {
            toast("请选取牧场位置!");
        } else {
            try {
                JSONObject jsonAll = new JSONObject();
                jsonAll.put("area_name", fenceName);
                jsonAll.put("msg_type", msg_type);
                jsonAll.put("type", "Round");
                jsonAll.put("distance", eventFence.radius);
                JSONObject jsonPoint = new JSONObject();
                double[] latlng = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude, eventFence.center.longitude);
                jsonPoint.put("lat", latlng[0]);
                jsonPoint.put("lng", latlng[1]);
                jsonAll.put("point", jsonPoint);
                String str = jsonAll.toString();
                // A PUT to the URL built from fence_id, so it relies on postDevice having stored
                // the id.
                request = NoHttp.createStringRequest(HttpServer.UpdateFence(fence_id), RequestMethod.PUT);
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(str);
                CallServer.getRequestInstance().add(this, 0, request, fenceUpdateListener, true, true);
            } catch (Exception e) {

            }
        }
    }

    HttpListener<String> fenceUpdateListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // As with creation, only 201 is treated as success; it notifies subscribers and closes
            // the screen.
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {// 一般不会用到这种请求方式。
                }
            } else if (responseCode == 201) {
                eventCreated();
                finish();
            } else {
                String msg = "编辑失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            String msg = "编辑失败";
            toastError(msg);
        }
    };

    /**
     * EventFenceCreated carries no data; it only tells subscribers that a fence was created or
     * changed.
     */
    private void eventCreated() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }
}
