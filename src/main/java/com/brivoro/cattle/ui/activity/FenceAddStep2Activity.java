/*
 * Collects a name and an enter-or-leave alert choice for a fence whose shape arrives as a
 * FenceCreateBean, first from the launching intent and later from any EventFenceDraw posted while
 * this screen is registered. Pressing create turns the name, msg_type and shape into a JSON body
 * and POSTs it to the create-fence endpoint. On a 201 reply the activity posts EventFenceCreated
 * and parses the returned fence. If that yields a bean, it opens the device-adding screen with the
 * fence id and finishes. EventBus registration is made in initView and undone in onDestroy.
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
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class FenceAddStep2Activity extends BaseActivity implements ToolBarClick {

    public static final String TAG = "[" + FenceAddStep2Activity.class.getSimpleName() + ".class]";
    /**
     * Set in initData and overwritten by onEventFenceDraw. createFence reads it without a null
     * check, so a missing bean ends in the exception caught there and the create-failed toast.
     */
    public FenceCreateBean fenceCreateBean;

    private EditText et_fence_name; // 栅栏名称
    private CheckBox cb_fence_in; // 栅栏进入
    private CheckBox cb_fence_out; // 栅栏离开
    private TextView tv_device_count; // 设备数量
    /**
     * Sent as "msg_type": the enter box sets 1 and the leave box sets 2. The initial 0 is replaced
     * in initView, before the create button gets its listener.
     */
    private int msg_type = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_add_step_2);
        EventBus.getDefault().register(this);
        setToolBar();
        et_fence_name = (EditText) findViewById(R.id.et_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);
        cb_fence_in = (CheckBox) findViewById(R.id.cb_fence_in);
        // Checking a box disables it, so tapping cannot uncheck it. It is only cleared when the
        // other box is checked and calls setChecked(false) on it; that lands in the else branch
        // and re-enables it, so the pair acts like radio buttons.
        cb_fence_in.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    msg_type = 1;
                    cb_fence_out.setChecked(false);
                    cb_fence_in.setEnabled(false);
                } else {
                    cb_fence_in.setEnabled(true);
                }
            }
        });
        cb_fence_out = (CheckBox) findViewById(R.id.cb_fence_out);
        cb_fence_out.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    msg_type = 2;
                    cb_fence_in.setChecked(false);
                    cb_fence_out.setEnabled(false);
                } else {
                    cb_fence_out.setEnabled(true);
                }
            }
        });
        // 处理默认勾选
        if (cb_fence_in.isChecked()) {
            msg_type = 1;
            cb_fence_out.setChecked(false);
            cb_fence_in.setEnabled(false);
        } else {
            msg_type = 2;
            cb_fence_in.setChecked(false);
            cb_fence_out.setEnabled(false);
        }

        tv_device_count = (TextView) findViewById(R.id.tv_device_count);

        findViewById(R.id.rl_device_choose).setOnClickListener(this);
        findViewById(R.id.rl_fence_draw).setOnClickListener(this);
        findViewById(R.id.btn_fence_create).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {

        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建牧场", "",
                null, visible, visible, invisible, gone);
        // Routes toolbar taps to leftImgClick, rightImgClick and rightTextClick below; only the
        // left one does anything.
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // The extra key is this class's TAG, "[FenceAddStep2Activity.class]", so the caller must
        // store the bean under exactly that string.
        fenceCreateBean = (FenceCreateBean) getIntent().getSerializableExtra(FenceAddStep2Activity.TAG);
    }

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_device_choose: // 选择设备
                break;
            case R.id.rl_fence_draw: // 栅栏绘制
                // The drawing screen is started with startActivity, not for a result, so this
                // screen gets a new shape only through onEventFenceDraw.
                intent = new Intent(activity, FenceEditorDrawActivity.class);
                intent.putExtra("[FenceEditorDrawActivity.class]", fenceCreateBean);
                break;
            case R.id.btn_fence_create: // 创建栅栏
                createFence();
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Caps the name at a weighted length of 10, counting characters from ' ' to 'z' as 1 and every
     * other character as 2. For "abc牧场牧场" the total is 3 after "abc", then 5, 7, 9, and 11 at
     * index 6, so the text becomes "abc牧场牧".
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int mTextMaxlenght = 0;
            Editable editable = et_fence_name.getText();
            // Counting and truncation both use the trimmed text, so surrounding spaces are dropped
            // when the limit is hit but kept otherwise.
            String str = editable.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= ' ' && c <= 'z') {
                    mTextMaxlenght += 1;
                } else {
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    // substring(0, i) excludes the character that pushed the total over 10.
                    // setText re-enters this watcher, but the shortened text is within the limit,
                    // so the nested pass does not cut again.
                    String newStr = str.substring(0, i);
                    et_fence_name.setText(newStr);
                    editable = et_fence_name.getText();
                    int newLen = editable.length();
                    // The saved cursor may now lie past the end, so it is clamped to the new
                    // length before being restored.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    @Subscribe
    public void onEventFenceDraw(EventFenceDraw eventFenceDraw) {
        // Replaces the whole bean, so a later create sends the newly drawn shape.
        fenceCreateBean = eventFenceDraw.fenceCreate;
    }

    /**
     * Only 201 counts as success. Any other code except 200 shows the failure toast, and a 200
     * reply does nothing.
     */
    HttpListener<String> fenceAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 201) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    postDevice(jsonSTr);
                } else {
                    String msg = "牧场创建失败";
                    toastError(msg);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            String msg = "牧场创建失败";
            toastError(msg);
        }
    };

    /**
     * 创建栅栏
     */
    private void createFence() {
        String fenceName = et_fence_name.getText().toString().trim();
        if (StringUtils.isEmpty(fenceName)) {
            toast("请填写牧场名称!");
        } else {
            try {
                JSONObject jsonAll = new JSONObject();
                jsonAll.put("area_name", fenceName);
                jsonAll.put("msg_type", msg_type);
                jsonAll.put("type", fenceCreateBean.type);
                // A "Round" fence sends its radius as distance and its centre as the first
                // gps84_points entry, where index 0 is latitude and 1 is longitude. An entry
                // {30.5, 104.1} becomes "point":{"lat":30.5,"lng":104.1}.
                if (fenceCreateBean.type.equals("Round")) { // 圆形
                    jsonAll.put("distance", fenceCreateBean.distance);
                    JSONObject jsonPoint = new JSONObject();
                    jsonPoint.put("lat", fenceCreateBean.gps84_points.get(0)[0]);
                    jsonPoint.put("lng", fenceCreateBean.gps84_points.get(0)[1]);
                    jsonAll.put("point", jsonPoint);
                } else { // 多边形
                    // Any other type sends every point in list order under polygon.points, plus
                    // the bean's polygon_type.
                    JSONObject jsonPolygon = new JSONObject();
                    JSONArray arrayPoint = new JSONArray();
                    for (int i = 0; i < fenceCreateBean.gps84_points.size(); i++) {
                        double[] latlng = fenceCreateBean.gps84_points.get(i);
                        JSONObject point = new JSONObject();
                        point.put("lng", latlng[1]);
                        point.put("lat", latlng[0]);
                        arrayPoint.put(point);
                    }
                    jsonPolygon.put("points", arrayPoint);
                    jsonAll.put("polygon", jsonPolygon);
                    jsonAll.put("polygon_type", fenceCreateBean.polygon_type);
                }
                String bodyContent = jsonAll.toString();
                Request<String> request = NoHttp.createStringRequest(HttpServer.CreateFence(), RequestMethod.POST);
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(bodyContent);
                CallServer.getRequestInstance().add(this, 0, request, fenceAddListener, true, true, "牧场创建中...");
            } catch (Exception e) {
                toastError("牧场创建失败");
            }
        }
    }

    /**
     * The success toast and EventFenceCreated are issued before the body is parsed, so other
     * screens are notified even if parsing fails. The device step opens and this screen finishes
     * only when JSONUtils returns a bean. Any exception is swallowed, leaving this screen open.
     */
    private void postDevice(String jsonStr) {
        try {
            toastSusses("牧场创建成功");
            eventCreated();
            JSONObject jsonObject = new JSONObject(jsonStr);
            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
            if (fenceBean != null) {
                Intent intent = new Intent(activity, FenceAddDeviceStepNewActivity.class);
                intent.putExtra("[FenceAddDeviceActvity.class]", fenceBean.id);
                intent.putExtra("add_type", true);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
        }
    }

    private void eventCreated() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView; without it this destroyed activity would stay
        // an EventBus subscriber.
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

    }
}
