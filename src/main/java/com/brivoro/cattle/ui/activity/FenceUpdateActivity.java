/*
 * Shows an edit form for an existing fence, filled from a FenceBean passed in the launching
 * intent, or fetched again by id with a GET when the ISID extra is also present. The user edits
 * the name, the alert type through two mutually exclusive checkboxes, and the radius. Other
 * screens post EventBus events that supply a new center, radius and area, or a new device count.
 * The toolbar's right text builds a JSON body and sends it with a PUT. Only a 201 reply closes the
 * screen, after posting EventFenceCreated. The EventBus registration made in initView is dropped
 * in onDestroy.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFence;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.event.EventFenceDevice;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class FenceUpdateActivity extends BaseActivity implements ToolBarClick {

    /**
     * Used as the intent extra key for the serialized FenceBean this screen edits, and passed on
     * under the same name nowhere else.
     */
    public static final String TAG = "[FenceUpdateActivity.calss]";
    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    public static final String ISID = "[is_id]";

    private FenceBean fence;
    private LinearLayout ll_fence_select_polygon, ll_fence_select;
    private CheckBox cb_fence_out2, cb_fence_in1;
    private EditText et_fence_name, et_area, et_radius;
    private TextView tv_selected_device;
    /**
     * Holds the most recent request, either the GET for fence details or the PUT for saving.
     */
    private Request<String> request = null;

    /**
     * Caps the fence name at a weighted length of 10, where each char from 32 to 122 counts 1 and
     * any other char counts 2.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            // The weight is recounted from zero on every change, over the trimmed text, so leading
            // and trailing spaces never count.
            int mTextMaxlenght = 0;
            Editable editable = et_fence_name.getText();
            String str = editable.toString().trim();// 得到原始内容
            int selEndIndex = Selection.getSelectionEnd(editable);// 得到光标当前位置
            for (int i = 0; i < str.length(); i++) {
                char charAt = str.charAt(i);
                // ASCII 字符计 1，其他字符计 2
                if (charAt >= 32 && charAt <= 122) {
                    mTextMaxlenght++;
                } else {
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    // 超过10个字符，截取去除多余的字
                    String newStr = str.substring(0, i);
                    // Setting the text calls this watcher again, but the shorter text weighs at
                    // most 10, so the second pass changes nothing.
                    et_fence_name.setText(newStr); // 换新的字符串
                    editable = et_fence_name.getText();
                    // 光标位置不超过新内容的长度
                    int newLen = editable.length();
                    // The old cursor position may lie past the end of the cut text, so it is
                    // clamped to the new length.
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


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_update);
        setToolBar();

        EventBus.getDefault().register(activity);

        findViewById(R.id.rl_choose).setOnClickListener(this);
        ll_fence_select_polygon = (LinearLayout) findViewById(R.id.ll_fence_select_polygon);
        ll_fence_select = (LinearLayout) findViewById(R.id.ll_fence_select);
        ll_fence_select.setOnClickListener(this);

        et_fence_name = (EditText) findViewById(R.id.tv_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);

        cb_fence_out2 = (CheckBox) findViewById(R.id.cb_fence_out2);
        // Checking one box unchecks the other and disables itself, so a tap cannot leave both
        // boxes unchecked. Its else branch runs when the other box unchecks it, which makes it
        // tappable again.
        cb_fence_out2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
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
                    cb_fence_out2.setChecked(false);
                    cb_fence_in1.setEnabled(false);
                } else {
                    cb_fence_in1.setEnabled(true);
                }
            }
        });

        // The listeners fire only on changes, so the starting state of the boxes goes through the
        // same rule once here.
        if (cb_fence_in1.isChecked()) {
            cb_fence_out2.setChecked(false);
            cb_fence_in1.setEnabled(false);
        } else {
            cb_fence_in1.setChecked(false);
            cb_fence_out2.setEnabled(false);
        }

        et_radius = (EditText) findViewById(R.id.et_radius);
        et_area = (EditText) findViewById(R.id.et_area);
        tv_selected_device = (TextView) findViewById(R.id.tv_selected_device);

    }

    @Override
    protected void initToolBar() {
        // The right text starts as a save label, and initData swaps it for a done label when the
        // fence is to be reloaded from the server.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑牧场", "保存", null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Without the TAG extra, fence stays null and the form keeps its layout defaults.
        if (getIntent().hasExtra(TAG)) {
            fence = (FenceBean) getIntent().getSerializableExtra(TAG);
            if (getIntent().hasExtra(ISID)) {
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑牧场", "完成", null, visible, visible, visible, gone);
                // In this branch the form stays empty until the GET reply arrives and
                // handleDataFenceInfo fills it.
                getFenceInfo();
            } else {
                deaView();
                setDeviceCount(fence.devices_id.size());
            }
        }
    }

    /**
     * Copies the fence into the form and shows the circle selector or the polygon row, depending
     * on the type.
     */
    private void deaView() {
        String fence_name = fence.area_name;
        et_fence_name.setText(fence_name);
        int radius = fence.distance;
        et_radius.setText(radius + "");
        // The area is derived rather than read from the bean: pi times r squared, cut to an int. A
        // radius of 100 gives 31415.
        int area = (int) (Math.PI * radius * radius);
        String areaStr = area + "";
        et_area.setText(areaStr);
        int msg_type = fence.msg_type;
        // A msg_type of 1 selects the in box, and any other value selects the out box.
        if (msg_type == 1) {
            cb_fence_in1.setChecked(true);
        } else {
            cb_fence_out2.setChecked(true);
        }
        if (fence.type.equals("Round")) {
            ll_fence_select.setVisibility(View.VISIBLE);
            ll_fence_select_polygon.setVisibility(View.GONE);
        } else {
            ll_fence_select.setVisibility(View.GONE);
            ll_fence_select_polygon.setVisibility(View.VISIBLE);
        }
    }

    private void setDeviceCount(int count) {
        tv_selected_device.setText(count + "");
    }

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_choose:
                intent = new Intent(activity, FenceUpdateDeviceActivity.class);
                // The device screen needs only the fence id, and it reports the new count back
                // through EventFenceDevice.
                intent.putExtra("[FenceUpdateDeviceActivity.class]", fence.id);
                break;
            case R.id.ll_fence_select:
                intent = new Intent(activity, FenceSelectActivity.class);
                // An empty id sends a zero center and radius and no bean. Otherwise the stored
                // center, radius and the whole fence are passed so the map can start from them.
                if (fence.id.isEmpty()) {
                    intent.putExtra("lng", 0);
                    intent.putExtra("lat", 0);
                    intent.putExtra("radius", 0);
                } else {
                    intent.putExtra("radius", fence.distance);
                    intent.putExtra("lng", fence.lng);
                    intent.putExtra("lat", fence.lat);
                    intent.putExtra("[FenceSelectActivity.class]", fence);
                }
                break;
        }
        if (null != intent)
            startActivity(intent);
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
        updateFence();
    }

    private void updateFence() {
        String area_name = et_fence_name.getText().toString().trim();
        int msg_type;
        String radius = et_radius.getText().toString();
        int radiusInt;
        try {
            // An empty field also fails parsing here, so a missing radius stops the save with a
            // prompt.
            radiusInt = Integer.parseInt(radius);
        } catch (NumberFormatException e) {
            toast("请填写正确的半径!");
            return;
        }
        // msg_type is 1 when the in box is checked, otherwise 2, which matches the mapping deaView
        // reads.
        if (cb_fence_in1.isChecked()) {
            msg_type = 1;
        } else {
            msg_type = 2;
        }
        if (StringUtils.isEmpty(area_name)) {
            toast("请填写牧场名称!");
        } else {
            try {
                JSONObject jsonAll = new JSONObject();
                jsonAll.put("area_name", area_name);
                jsonAll.put("msg_type", msg_type);
                jsonAll.put("type", fence.type);
                // The radius goes into the body for every fence type, not only round ones.
                jsonAll.put("distance", radiusInt);
                if (fence.type.equals("Round")) {
                    JSONObject jsonPoint = new JSONObject();
                    // When no EventFence has arrived, the stored coordinates are sent as they are.
                    // Otherwise the center comes from the last EventFence, which onEventFence sets.
                    if (eventFence == null) {
                        jsonPoint.put("lat", fence.lat);
                        jsonPoint.put("lng", fence.lng);
                    } else {
                        // The picked center is converted with gcj_To_84 before it is sent. Index 0
                        // is used as latitude and index 1 as longitude.
                        double[] latlng = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude, eventFence.center.longitude);
                        jsonPoint.put("lat", latlng[0]);
                        jsonPoint.put("lng", latlng[1]);
                    }
                    jsonAll.put("point", jsonPoint);
                } else {
                    JSONObject jsonPolygon = new JSONObject();
                    JSONArray arrayPoint = new JSONArray();
                    // Polygon points are sent as stored in points_origin, with index 0 as lat and
                    // index 1 as lng, and edits on this screen never change them.
                    for (int i = 0; i < fence.points_origin.size(); i++) {
                        double[] latlng = fence.points_origin.get(i);
                        JSONObject point = new JSONObject();
                        point.put("lng", latlng[1]);
                        point.put("lat", latlng[0]);
                        arrayPoint.put(point);
                    }
                    jsonPolygon.put("points", arrayPoint);
                    jsonAll.put("polygon", jsonPolygon);
                }
                String jsonBody = jsonAll.toString();
                request = NoHttp.createStringRequest(HttpServer.UpdateFence(fence.id), RequestMethod.PUT);
                // Every request from this screen carries the app token in this header.
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(jsonBody);
                // The reply comes back through fenceUpdateListener.
                CallServer.getRequestInstance().add(this, 0, request, fenceUpdateListener, false, false);
            } catch (Exception e) {
            }
        }
    }

    HttpListener<String> fenceUpdateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A 200 reply is ignored. Only a 201 counts as saved, and any other code shows an
            // error.
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {// 这里不返回数据
                }
            } else if (responseCode == 201) {
                // The event is posted before finish so that listeners can refresh their data.
                eventCreated();
                finish();
            } else {
                String msg = "编辑失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A 201 that lands in onFailed is ignored, and any other failure shows the same error
            // text as onSucceed.
            if (responseCode == 201) {
            } else {
                String msg = "编辑失败";
                toastError(msg);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stays null until a map pick arrives. While it is null, updateFence sends the fence's stored
     * coordinates.
     */
    private EventFence eventFence = null;

    /**
     * Keeps the picked fence for updateFence and shows its radius and area directly, without
     * recomputing the area from the radius.
     */
    @Subscribe
    public void onEventFence(EventFence eventFence) {
        this.eventFence = eventFence;
        int radius = eventFence.radius;
        et_radius.setText(radius + "");
        et_area.setText(eventFence.area + "");

    }

    private void eventCreated() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }

    @Subscribe
    public void onEventFenceDevice(EventFenceDevice event) {
        setDeviceCount(event.count);
    }


    private void getFenceInfo() {
        String url = HttpServer.GetFenceById(fence.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // The reply is handled by httpListenerFenceInfo. A failed request leaves the form
        // unfilled, since onFailed does nothing.
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerFenceInfo, false, false);
    }

    private HttpListener<String> httpListenerFenceInfo = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // Only a 200 reply to a non-HEAD request carries a body worth parsing.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {// 这里不返回数据
                } else {
                    String jsonStr = response.get();
                    handleDataFenceInfo(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private void handleDataFenceInfo(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
            // A null parse result keeps the fence from the intent and leaves the form untouched.
            if (fenceBean != null) {
                fence = fenceBean;
                deaView();
                // The count shown comes from the fetched device list and replaces any earlier
                // value.
                setDeviceCount(fence.devices_id.size());
            }
        } catch (Exception e) {
        }
    }

}
