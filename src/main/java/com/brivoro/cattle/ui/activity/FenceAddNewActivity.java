/*
 * Collects a name, an alert type and a circular area for a new fence, then creates it on the
 * server and uses the same toolbar action to send later edits. The location arrives through the
 * EventBus subscriber onEventFence, which fills eventFence and the radius and area fields.
 * createFence and updateFence both refuse to send until a name and eventFence exist. A create
 * answered with 201 goes to postDevice, which stores the returned id in fence_id and sets
 * isCreated, so later toolbar taps call updateFence with a PUT instead of another POST. After
 * creation the add button opens FenceAddDeviceActivity for that id.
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

public class FenceAddNewActivity extends BaseActivity implements ToolBarClick {

    /**
     * Holds the request most recently built by createFence or updateFence; each call replaces it.
     */
    private Request<String> request = null;

    private EditText et_fence_name;

    private EditText et_radius;
    private EditText et_area;

    private Button btn_animal_add;
    private CheckBox cb_fence_out2;
    private CheckBox cb_fence_in1;

    /**
     * Stays false until postDevice parses an id from a create response. It decides whether the
     * toolbar text action posts a new fence or updates fence_id, and it gates the add button.
     */
    private boolean isCreated = false;
    // Limits the fence name to 10 units; characters outside ' '..'z' count as 2
    TextWatcher textWatcher = new TextWatcher() {
        // Walks the trimmed name and sums widths; at the first character that pushes the total
        // past 10 it cuts the text just before that character. Example: nine ASCII letters sum to
        // 9, and a following CJK character adds 2 for 11, so the text becomes the nine letters.
        // The cursor goes back to its old end position, clamped to the new length. The setText
        // call fires this watcher again, but the shortened text stays within 10 and passes
        // unchanged.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int mTextMaxlenght = 0;
            Editable editable = et_fence_name.getText();
            String str = editable.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char charAt = str.charAt(i);
                if ( charAt >= 32  &&  charAt <= 'z') {
                    mTextMaxlenght++;
                } else {
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    String newStr = str.substring(0, i);
                    et_fence_name.setText(newStr);
                    editable = et_fence_name.getText();
                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * Last area received via onEventFence; null means no location has been chosen yet, which
     * blocks both create and update.
     */
    private EventFence eventFence = null;
    /**
     * Alert type sent to the server: 1 when cb_fence_in1 is the checked box, 2 when cb_fence_out2
     * is. initView sets it before any request can be sent.
     */
    private int msg_type = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_add_1);
        setToolBar();
        // Registers with EventBus so onEventFence can receive EventFence posts while this screen
        // exists.
        EventBus.getDefault().register(activity);

        findViewById(R.id.ll_fence_select).setOnClickListener(this);
        btn_animal_add = (Button) findViewById(R.id.btn_animal_add);
        btn_animal_add.setOnClickListener(this);
        // Hidden until postDevice reveals it after a successful create, because adding devices
        // needs a fence id.
        btn_animal_add.setVisibility(View.GONE);

        et_fence_name = (EditText) findViewById(R.id.tv_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);

        cb_fence_out2 = (CheckBox) findViewById(R.id.cb_fence_out2);
        // The two boxes act as a radio pair. Checking one sets msg_type, unchecks the other and
        // disables itself so it can't be unchecked directly. It is re-enabled only when the other
        // box gets checked and clears it.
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
        // Sets the initial state from the layout. Both listeners are attached above, so the
        // setChecked(false) calls here run their unchecked branch. If cb_fence_in1 isn't checked,
        // msg_type falls back to 2.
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
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建牧场", "确认", null,
                visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void clickListener(View view) {
        switch (view.getId()) {
            case R.id.ll_fence_select:
                // Opens the area picker with zero lng, lat and radius. It is started without
                // asking for a result, so the location reaches this screen only as an EventFence.
                Intent intent = new Intent(activity, FenceSelectActivity.class);
                intent.putExtra("lng", 0);
                intent.putExtra("lat", 0);
                intent.putExtra("radius", 0);
                startActivity(intent);
                break;

            case R.id.btn_animal_add:
                // Does nothing before creation. Afterwards it hands fence_id and add_type true to
                // FenceAddDeviceActivity and closes this screen.
                if (isCreated) {
                    Intent intent_add_animal = new Intent(activity, FenceAddDeviceActivity.class);
                    intent_add_animal.putExtra("[FenceAddDeviceActvity.class]", fence_id);
                    intent_add_animal.putExtra("add_type", true);
                    startActivity(intent_add_animal);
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
    public void rightImgClick() {
    }

    @Override
    public void rightTextClick() {
        // The same toolbar text action first creates the fence; once isCreated is set, it sends
        // updates for fence_id.
        if (!isCreated) {
            createFence();
        } else {
            updateFence();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventFence(EventFence fence) {
        this.eventFence = fence;
        // Overwrites both fields with the picked values as text; a later event replaces them and
        // eventFence again.
        et_radius.setText("" + fence.radius);
        et_area.setText("" + fence.area);
    }

    private void createFence() {
        String fenceName = et_fence_name.getText().toString().trim();

        // The checks run in order: an empty trimmed name is reported before a missing location, so
        // each tap shows at most one prompt.
        if (StringUtils.isEmpty(fenceName)) {
            toast("请填写牧场名称!");
        } else if (eventFence == null) {
            toast("请选取牧场位置!");
        } else {
            try {
                JSONObject jsonAll = new JSONObject();
                jsonAll.put("area_name", fenceName);
                jsonAll.put("msg_type", msg_type);
                // Every fence from this screen is sent as type Round, with the radius as distance
                // and the converted center as point.
                jsonAll.put("type", "Round");
                jsonAll.put("distance", eventFence.radius);

                JSONObject jsonPoint = new JSONObject();
                // The center passes through gcj_To_84 before sending; element 0 is written as lat
                // and element 1 as lng.
                double latlng[] = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude, eventFence.center.longitude);
                jsonPoint.put("lat", latlng[0]);
                jsonPoint.put("lng", latlng[1]);
                jsonAll.put("point", jsonPoint);

                String str = jsonAll.toString();
                request = NoHttp.createStringRequest(HttpServer.CreateFence(), RequestMethod.POST);
                // Authenticates with the app's current token; the response goes to
                // fenceAddListener with what set to 0.
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(str);
                CallServer.getRequestInstance().add(this, 0, request, fenceAddListener, true, true);
            } catch (Exception e) {
            }
        }
    }

    private void postDevice(String data) {
        // Runs only for a 201 create response. It posts EventFenceCreated, shows the add button
        // and relabels the toolbar action.
        toastSusses("牧场创建成功");
        eventCreated();
        btn_animal_add.setVisibility(View.VISIBLE);
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "新建牧场", "完成", null,
                visible, visible, visible, gone);
        try {
            JSONObject json = new JSONObject(data);
            // isCreated is set only after getString succeeds. A body without an id leaves the
            // screen in create mode, so the next tap posts again.
            fence_id = json.getString("id");
            isCreated = true;
        } catch (Exception e) {
        }
    }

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
                double latlng[] = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude, eventFence.center.longitude);
                jsonPoint.put("lat", latlng[0]);
                jsonPoint.put("lng", latlng[1]);
                jsonAll.put("point", jsonPoint);

                String str = jsonAll.toString();
                // Sends the same body as createFence, as a PUT to the URL built from fence_id;
                // fenceUpdateListener judges success.
                request = NoHttp.createStringRequest(HttpServer.UpdateFence(fence_id), RequestMethod.PUT);
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(str);
                CallServer.getRequestInstance().add(this, 0, request, fenceUpdateListener, true, true);
            } catch (Exception e) {
            }
        }
    }

    private void eventCreated() {
        EventFenceCreated createFence = new EventFenceCreated();
        EventBus.getDefault().post(createFence);
    }

    /**
     * Empty until postDevice stores the server id; used for the update URL and passed to the
     * device screen.
     */
    private String fence_id = "";

    HttpListener<String> fenceAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 counts as created and reaches postDevice. A 200 leaves the screen
            // unchanged, and any other code shows an error toast.
            switch (responseCode) {
                case 200: {
                    if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    }
                    break;
                }
                case 201: {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    postDevice(jsonSTr);
                    break;
                }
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

    HttpListener<String> fenceUpdateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            switch (responseCode) {
                case 200: {
                    if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    }
                    break;
                }
                // A 201 on update posts EventFenceCreated and closes the screen.
                case 201: {
                    eventCreated();
                    finish();
                    break;
                }
                default:
                    String msg = "编辑失败";
                    toastError(msg);
                    break;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String msg = "编辑失败";
            toastError(msg);
        }
    };
}
