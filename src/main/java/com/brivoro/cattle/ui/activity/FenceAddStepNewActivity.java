/*
 * Lets the user start a new round pasture fence from a name, an entry-or-exit alert type and a
 * position picked on another screen. textWatcher caps the name field, the two checkboxes keep
 * msg_type at 1 or 2, and onEventFence supplies the EventFence whose radius and center feed the
 * request. Tapping the toolbar's right text runs createFence, which POSTs the fence as JSON. A 201
 * reply goes to postDevice, which stores the returned id, sets isCreated and moves on to the
 * device-adding screen. EventBus listeners hear of the new fence through EventFenceCreated.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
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

public class FenceAddStepNewActivity extends BaseActivity implements ToolBarClick {
    private EditText et_fence_name;//输入框栅栏名称
    private CheckBox cb_fence_out2;//checkbox 出栅栏
    private CheckBox cb_fence_in1;//checkbox 入栅栏
    private EditText et_radius;
    private EditText et_area;
    /**
     * Holds the latest create or update request; each call replaces it.
     */
    private Request<String> request = null;
    /**
     * Becomes true only after a 201 create reply has been parsed and yields an id; until then a
     * btn_animal_add click does nothing.
     */
    private boolean isCreated = false;

    // 监听器：名称最多 10 个单位（ASCII 字符计 1，其他字符计 2）
    TextWatcher textWatcher = new TextWatcher() {
        // Counts each character of the trimmed text with code 32 to 122 as one unit and any other
        // character, such as a Chinese one, as two. At the first character that pushes the total
        // past 10, the field is reset to the text before that character. For "abc" followed by
        // four Chinese characters, the total reaches 3+2+2+2+2=11 at index 6, so "abc" and three
        // Chinese characters (9 units) remain. The setText call fires this watcher again, but the
        // shorter text stays within 10 units, so nothing more is cut.
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

            Editable editable = et_fence_name.getText();

            String str = editable.toString().trim();

            int length = str.length();

            // Saved before setText so the cursor can be put back afterwards; it is clamped to the
            // new length because truncation can leave it past the end.
            int selEndIndex = Selection.getSelectionEnd(editable);

            int counterNum = 0;
            for (int index = 0; index < length; index++) {
                char charAt = str.charAt(index);


                if (charAt >= 32 && charAt <= 122) {
                    counterNum++;

                } else {

                    counterNum += 2;
                }

                if (counterNum > 10) {
                    String newStr = str.substring(0, index);

                    et_fence_name.setText(newStr);

                    editable = et_fence_name.getText();


                    // 新字符串的长度

                    int newLen = editable.length();

                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    // 设置新光标所在的位置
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
    /**
     * Set only by onEventFence; createFence and updateFence refuse to send while it is null.
     */
    private EventFence eventFence = null;
    /**
     * 1 means entering the fence and 2 means leaving it; the value is sent as msg_type.
     */
    private int msg_type = 0;
    /**
     * Empty until postDevice reads the id from the create reply; it is then passed to the device
     * screens and used in the update URL.
     */
    private String fence_id = "";

    /**
     * 选取栅栏
     *
     * @param eventFence
     */
    @Subscribe()
    public void onEventFence(EventFence eventFence) {
        // Keeps the picked fence for the request body and shows its radius and area in et_radius
        // and et_area.
        this.eventFence = eventFence;
        et_radius.setText(eventFence.radius + "");
        et_area.setText(eventFence.area + "");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_add_1);
        setToolBar();
        //注册事件
        EventBus.getDefault().register(activity);
        findViewById(R.id.ll_fence_select).setOnClickListener(this);
        //获取输入框栅栏名称
        et_fence_name = (EditText) findViewById(R.id.tv_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);

        //checkbox 出栅栏
        cb_fence_out2 = (CheckBox) findViewById(R.id.cb_fence_out2);
        // The two boxes act as a radio pair. The checked box disables itself so a tap cannot
        // uncheck it, and checking the other box unchecks it, which re-enables it through its own
        // listener.
        cb_fence_out2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    msg_type = 2;//出栅栏
                    cb_fence_in1.setChecked(false);
                    cb_fence_out2.setEnabled(false);
                } else {
                    cb_fence_out2.setEnabled(true);
                }
            }
        });
        //checkbox 入栅栏
        cb_fence_in1 = (CheckBox) findViewById(R.id.cb_fence_in1);
        cb_fence_in1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    msg_type = 1;//入栅栏
                    cb_fence_out2.setChecked(false);
                    cb_fence_in1.setEnabled(false);

                } else {
                    cb_fence_in1.setEnabled(true);
                }
            }
        });
        // Sets the starting state from the layout: if the entry box is already checked, msg_type
        // is 1; otherwise msg_type defaults to 2 and the exit box is disabled.
        if (cb_fence_in1.isChecked()) {
            msg_type = 1;//入栅栏
            cb_fence_out2.setChecked(false);
            cb_fence_in1.setEnabled(false);
        } else {

            msg_type = 2;//出栅栏
            cb_fence_in1.setChecked(false);
            cb_fence_out2.setEnabled(false);
        }
        et_radius = (EditText) findViewById(R.id.et_radius);
        et_area = (EditText) findViewById(R.id.et_area);
    }

    @Override
    protected void initToolBar() {
        // The right-hand text "下一步" is wired to rightTextClick, which starts createFence.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建牧场", "下一步",
                null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.btn_animal_add:
                // Proceeds only after a successful create; the fence id and add_type true go with
                // the intent.
                if (isCreated) {
                    Intent intent = new Intent(activity, FenceAddDeviceActivity.class);
                    intent.putExtra("[FenceAddDeviceActvity.class]", fence_id);
                    intent.putExtra("add_type", true);//是否是新建流程
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.ll_fence_select:
                // Opens the position picker with zero longitude, latitude and radius extras.
                Intent intent = new Intent(activity, FenceSelectActivity.class);
                intent.putExtra("lng", 0);
                intent.putExtra("lat", 0);
                intent.putExtra("radius", 0);
                startActivity(intent);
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
        createFence();
    }

    /**
     * Sends the same extras as the btn_animal_add branch, but to FenceAddDeviceStepNewActivity;
     * finish drops this screen from the back stack.
     */
    private void goDeviceList() {
        Intent intent = new Intent(activity, FenceAddDeviceStepNewActivity.class);
        intent.putExtra("[FenceAddDeviceActvity.class]", fence_id);
        intent.putExtra("add_type", true);//是否是新建流程
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView, so onEventFence stops receiving once the screen
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 创建栅栏
     */
    private void createFence() {
        // A non-blank name and a picked EventFence are both required; if either is missing, only a
        // toast is shown and nothing is sent.
        String fenceName = et_fence_name.getText().toString().trim();
        if (StringUtils.isEmpty(fenceName)) {
            toast("请填写牧场名称!");
            return;
        }
        if (eventFence == null) {
            toast("请选取牧场位置!");
            return;
        }
        try {
            JSONObject jsonAll = new JSONObject();
            jsonAll.put("area_name", fenceName);
            jsonAll.put("msg_type", msg_type);
            // The body has the shape {"area_name", "msg_type", "type":"Round", "distance": radius,
            // "point": {"lat","lng"}}.
            jsonAll.put("type", "Round");
            jsonAll.put("distance", eventFence.radius);
            JSONObject jsonPoint = new JSONObject();
            // The center first passes through LatLngTransformUtils.gcj_To_84; index 0 of its
            // result is sent as lat and index 1 as lng.
            double[] latlng = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude,eventFence.center.longitude);
            jsonPoint.put("lat", latlng[0]);
            jsonPoint.put("lng", latlng[1]);
            jsonAll.put("point", jsonPoint);
            String str = jsonAll.toString();
            request = NoHttp.createStringRequest(HttpServer.CreateFence(), RequestMethod.POST);
            // The token from CamelApp goes in the X-Druid-Authentication header, and the reply
            // arrives in fenceAddListener.
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(str);
            CallServer.getRequestInstance().add(this, 0, request, fenceAddListener, true, true);
        } catch (Exception e) {

        }

    }

    HttpListener<String> fenceAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 counts as created. A 200 reply is left without action, and any other code
            // or a failed call shows "创建失败".
            switch (responseCode) {
                case 200:
                    if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    }
                    break;
                case 201:
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    postDevice(jsonSTr);
                    break;
                default:
                    String msg = "创建失败";
                    toastError(msg);
                    break;
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            String msg = "创建失败";
            toastError(msg);
        }
    };

    /**
     * The success toast and EventFenceCreated go out before the body is parsed. A reply without an
     * "id" field therefore still announces the fence, but it leaves isCreated false and the user
     * stays on this screen.
     */
    private void postDevice(String str) {
        toastSusses("牧场创建成功");
        eventCreated();
        try {
            JSONObject obj = new JSONObject(str);
            fence_id = obj.getString("id");
            isCreated = true;
            goDeviceList();
        } catch (Exception e) {

        }

    }

    /**
     * 更新栅栏
     */
    private void updateFence() {
        // Sends the same body as createFence, but with PUT to the URL for fence_id, so fence_id
        // must already hold a created fence's id; replies go to fenceUpdateListener.
        String fenceName = et_fence_name.getText().toString().trim();
        if (StringUtils.isEmpty(fenceName)) {
            toast("请填写牧场名称!");
            return;
        }
        if (eventFence == null) {
            toast("请选取牧场位置!");
            return;
        }
        try {
            JSONObject jsonAll = new JSONObject();
            jsonAll.put("area_name", fenceName);
            jsonAll.put("msg_type", msg_type);
            jsonAll.put("type", "Round");
            jsonAll.put("distance", eventFence.radius);
            JSONObject jsonPoint = new JSONObject();
            double[] latlng = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude,eventFence.center.longitude);
            jsonPoint.put("lat", latlng[0]);
            jsonPoint.put("lng", latlng[1]);
            jsonAll.put("point", jsonPoint);
            String str = jsonAll.toString();
            request = NoHttp.createStringRequest(HttpServer.UpdateFence(fence_id), RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(str);
            CallServer.getRequestInstance().add(this, 0, request, fenceUpdateListener, true, true);
        } catch (Exception e) {

        }

    }

    HttpListener<String> fenceUpdateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A 201 reply posts EventFenceCreated and closes the screen. A 200 reply does nothing,
            // and other codes and failed calls show "编辑失败".
            switch (responseCode) {
                case 200:
                    if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    }
                    break;
                case 201:
                    eventCreated();
                    finish();
                    break;
                default:
                    String msg = "编辑失败";
                    toastError(msg);
                    break;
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
     * Posted on the default EventBus after a create succeeds and after an update replies 201.
     */
    private void eventCreated() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }
}
