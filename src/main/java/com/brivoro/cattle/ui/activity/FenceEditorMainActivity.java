/*
 * Edits an existing pasture fence: the fence arrives as a Serializable intent extra, fills the
 * name field, the in/out checkbox pair and the device count, and the two rows open the
 * shape-drawing and device-selection screens. Results from those screens come back over EventBus.
 * A new shape replaces the fence's fenceCreateBean, and a device count only updates the label. The
 * toolbar's save text builds a JSON body from the current fields and sends it as a PUT. Only a 201
 * reply posts refresh events and closes the screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFence;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.event.EventFenceDevice;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.event.EventUpdateDetails;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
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

public class FenceEditorMainActivity extends BaseActivity implements ToolBarClick {

    /**
     * Also the intent extra key under which the caller must put the FenceBean read in initData.
     */
    public static final String TAG = "[FenceUpdateActivity.calss]";

    /**
     * Replaced wholesale by handleDataFenceInfo, and its fenceCreateBean is replaced by
     * onEventFenceDraw; updateFence reads whatever it holds at save time.
     */
    private FenceBean fence = null;

    private RelativeLayout rl_fence_draw;
    private RelativeLayout rl_device_choose;
    private EditText et_fence_name;
    private CheckBox cb_fence_in;
    private CheckBox cb_fence_out;
    private TextView tv_device_count;

    /**
     * Shared by updateFence and getFenceInfo, so it only refers to the most recently built
     * request.
     */
    private Request<String> request = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_editor_main);
        setToolBar();
        // Needed for the @Subscribe methods below to receive posts; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(activity);

        rl_fence_draw = (RelativeLayout) findViewById(R.id.rl_fence_draw);
        rl_fence_draw.setOnClickListener(this);
        rl_device_choose = (RelativeLayout) findViewById(R.id.rl_device_choose);
        rl_device_choose.setOnClickListener(this);

        et_fence_name = (EditText) findViewById(R.id.et_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);
        cb_fence_out = (CheckBox) findViewById(R.id.cb_fence_out);
        // Checking one box unchecks the other and disables itself, so the user cannot clear a
        // checked box directly. Example: with "out" checked, tapping "in" unchecks "out", whose
        // listener re-enables it, and then disables "in".
        cb_fence_out.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cb_fence_in.setChecked(false);
                    cb_fence_out.setEnabled(false);
                } else {
                    cb_fence_out.setEnabled(true);
                }
            }
        });
        cb_fence_in = (CheckBox) findViewById(R.id.cb_fence_in);
        cb_fence_in.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cb_fence_out.setChecked(false);
                    cb_fence_in.setEnabled(false);
                } else {
                    cb_fence_in.setEnabled(true);
                }
            }
        });
        // Runs before any fence data is loaded; deaView later checks one box from msg_type, which
        // triggers the listeners above.
        if (cb_fence_in.isChecked()) {
            cb_fence_out.setChecked(false);
            cb_fence_in.setEnabled(false);
        } else {
            cb_fence_in.setChecked(false);
            cb_fence_out.setEnabled(false);
        }
        tv_device_count = (TextView) findViewById(R.id.tv_device_count);

    }

    @Override
    protected void initToolBar() {
        // The right-hand text "保存" is what rightTextClick responds to by saving.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "编辑牧场", "保存", null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        fence = (FenceBean) getIntent().getSerializableExtra(TAG);
        deaView();
        setDeviceCount(fence.devices_id.size());
    }

    private void deaView() {
        String fence_name = fence.area_name;
        et_fence_name.setText(fence_name);
        int msg_type = fence.msg_type;
        // Only msg_type 1 selects "in"; any other stored value selects "out", and updateFence
        // writes that back as 2.
        if (msg_type == 1) {
            cb_fence_in.setChecked(true);
        } else {
            cb_fence_out.setChecked(true);
        }
    }

    //设置设备数量
    private void setDeviceCount(int count) {
        // Converted to a String because TextView.setText(int) would treat the number as a resource
        // id.
        tv_device_count.setText(count+"");
    }

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            //电子围栏绘制
            case R.id.rl_fence_draw:
                intent = new Intent(activity, FenceEditorDrawActivity.class);
                // Hands the current shape to the draw screen; a redrawn shape reaches this screen
                // as EventFenceDraw.
                intent.putExtra("[FenceEditorDrawActivity.class]", fence.fenceCreateBean);
                break;
            //设备选择
            case R.id.rl_device_choose:
                intent = new Intent(activity, FenceUpdateDeviceActivity.class);
                // Only the fence id is passed; the resulting count arrives as EventFenceDevice.
                intent.putExtra("[FenceUpdateDeviceActivity.class]", fence.id);
                break;
        }

        if (intent != null) {
            startActivity(intent);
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
        updateFence();
    }

    @Subscribe
    public void onEventFenceDraw(EventFenceDraw event) {
        // Only the shape is replaced; the name and checkbox state stay as the user left them until
        // the next save.
        fence.fenceCreateBean = event.fenceCreate;
    }

    /**
     * 更新牧场信息
     */
    private void updateFence() {

        String area_name = et_fence_name.getText().toString().trim();

        int msg_type;
        if (cb_fence_in.isChecked()) {
            msg_type = 1;
        } else {
            msg_type = 2;
        }

        // Because the name was trimmed, a name of only spaces is rejected here as well.
        if (StringUtils.isEmpty(area_name)) {
            toast("请填写牧场名称!");
        } else {
            try {
                JSONObject jsonAll = new JSONObject();
                jsonAll.put("area_name", area_name);
                jsonAll.put("msg_type", msg_type);
                jsonAll.put("type", fence.fenceCreateBean.type);

                // "Round" sends a radius plus a centre taken from the first point, where index 0
                // is lat and 1 is lng. Any other type sends every point as a polygon, e.g.
                // [[30.1,120.2],[30.3,120.4]] becomes points
                // [{"lng":120.2,"lat":30.1},{"lng":120.4,"lat":30.3}] along with polygon_type.
                if (fence.fenceCreateBean.type.equals("Round")){
                    jsonAll.put("distance",fence.fenceCreateBean.distance);
                    JSONObject jsonPoint = new JSONObject();
                    jsonPoint.put("lat",fence.fenceCreateBean.gps84_points.get(0)[0]);
                    jsonPoint.put("lng",fence.fenceCreateBean.gps84_points.get(0)[1]);
                    jsonAll.put("point",jsonPoint);

                }else {
                    JSONObject jsonPolygon = new JSONObject();
                    JSONArray arrayPoint = new JSONArray();
                    for (int i = 0; i < fence.fenceCreateBean.gps84_points.size(); i++) {

                        double[] latlng = fence.fenceCreateBean.gps84_points.get(i);
                        JSONObject point = new JSONObject();
                        point.put("lng",latlng[1]);
                        point.put("lat",latlng[0]);
                        arrayPoint.put(point);
                    }
                    jsonPolygon.put("points",arrayPoint);

                    jsonAll.put("polygon",jsonPolygon);
                    jsonAll.put("polygon_type",fence.fenceCreateBean.polygon_type);
                }

                String str = jsonAll.toString();

                // PUT to the fence's own URL, with the app token in the auth header and the JSON
                // string as the body; the queued call shows "牧场编辑中..." while it runs.
                request = NoHttp.createStringRequest(HttpServer.UpdateFence(fence.id), RequestMethod.PUT);
                request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
                request.setDefineRequestBodyForJson(str);
                CallServer.getRequestInstance().add(this, 0, request, fenceUpdateListener, true, true, "牧场编辑中...");
            }catch (Exception e){
                e.getMessage();
            }
        }

    }

    /*********************************
     * 编辑牧场返回
     ***********************************/
    HttpListener<String> fenceUpdateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {

            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码

            // A 200 reply does nothing here; only 201 is treated as a successful update.
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())// 请求头请求的响应。
                {

                }
            } else if (responseCode == 201) {
                // Events are posted before finish so that other registered screens can refresh.
                eventCreated();
                finish();
            } else {
                String msg = "牧场编辑失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码

            // Shows the failure toast for every status except 201.
            if (responseCode != 201) {
                String msg = "牧场编辑失败";
                toastError(msg);
            }
        }
    };

    //通知牧场创建成功
    private void eventCreated(){
        // Both events are created with no arguments, so receivers get no fence data from them.
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
        //通知电子围栏详情
        EventUpdateDetails eventUpdateDetails = new EventUpdateDetails();
        EventBus.getDefault().post(eventUpdateDetails);
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Weighted length of the trimmed text: chars 32..122 count 1, all others count 2, and
            // the text is cut just before the char that pushes the total past 10. Example:
            // "牧场ab牧场牧" totals 10 after six chars, and the seventh makes 12, so the text becomes
            // "牧场ab牧场".
            int mTextMaxlenght = 0;
            Editable editable = et_fence_name.getText();
            String str = editable.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(editable);
            // ASCII 字符计 1, 其他字符计 2, 总长不超过 10
            for (int i = 0; i < str.length(); i++) {
                char charAt = str.charAt(i);
                if (charAt >= 32 && charAt <= 122){
                    mTextMaxlenght += 1;
                }else {
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    // setText re-enters this watcher, but the shortened text weighs at most 10, so
                    // no second cut happens. Leading or trailing spaces are lost because str was
                    // trimmed.
                    String newStr = str.substring(0, i);
                    et_fence_name.setText(newStr);
                    editable = et_fence_name.getText();
                    // 新字符串的长度
                    int newLen = editable.length();
                    // 旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        // Clamps the old cursor position so setSelection stays within the shorter
                        // text.
                        selEndIndex = editable.length();
                    }
                    // 设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private EventFence eventFence = null;
    //监听电子围栏EventFence
    @Subscribe
    public void onEventFence(EventFence eventFence){
        // Only stored here; nothing in this class reads it.
        this.eventFence = eventFence;

    }

    //监听EventFenceDevice, 更新设备数量
    @Subscribe
    public void onEventFenceDevice(EventFenceDevice event){
        // Updates only the label; fence.devices_id keeps its old size.
        setDeviceCount(event.count);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getFenceInfo(){

        // Fetches the fence by id with the same auth header; the reply is handled by
        // httpListenerFenceInfo.
        String url = HttpServer.GetFenceById(fence.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerFenceInfo, false,false);
    }

    private HttpListener<String> httpListenerFenceInfo = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码

            // Only a 200 reply to a non-HEAD request is parsed; failures are ignored.
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonStr = response.get();
                handleDataFenceInfo(jsonStr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private void handleDataFenceInfo(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);

            // A non-null result replaces the whole fence, including any shape set by
            // onEventFenceDraw, and redraws the fields. Parse errors leave the previous fence in
            // place.
            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);

            if (fenceBean != null) {

                fence = fenceBean;
                deaView();
                setDeviceCount(fence.devices_id.size());
            }

        } catch (Exception e) {

        }
    }

}
