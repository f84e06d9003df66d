/*
 * Edits an existing round pasture fence. The form is filled either from a FenceBean passed in the
 * intent or, when the id flag extra is also present, from a GET by that fence's id. Pressing the
 * toolbar's right text sends a PUT with the name, alert type, radius and centre. Map picks and
 * device selections come back as EventBus events: they update the radius, area and device count
 * shown and, for a map pick, the centre the next PUT will send. A 201 reply posts
 * EventFenceCreated and moves on to the device step for the same fence id before this screen
 * closes. The fence field is shared by all these paths, so initData must set it before any click
 * or save uses it.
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
import org.json.JSONObject;

public class FenceUpdateStepNewActivity extends BaseActivity implements ToolBarClick{
    /**
     * TAG is the intent extra key holding the FenceBean to edit; ISID is a key whose mere presence
     * makes initData fetch the fence from the server.
     */
    public static final String TAG = "[FenceUpdateActivity.calss]";
    public static final String ISID = "[is_id]";
    private EditText et_fence_name;
    private CheckBox cb_fence_in1;
    private CheckBox cb_fence_out2;
    private EditText et_radius;
    private EditText et_area;
    private TextView tv_selected_device;
    /**
     * Fence being edited; replaced by the server copy after a successful fetch and read for its
     * id, centre and radius when saving or opening other screens.
     */
    private FenceBean fence;

    /**
     * Last request built, reused by both the fetch and the update.
     */
    private Request<String> request = null;
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            //记录输入的字节长度
            int mTextMaxlenght = 0;
            //获取对当前EditText的引用
            Editable editable = et_fence_name.getText();
            // Counting runs over the trimmed text, so leading and trailing spaces add no units,
            // and a cut drops them from the field as well.
            String str = editable.toString().trim();
            int selEndIndex = Selection.getSelectionEnd(editable);
            // Characters from space to 'z' count one unit and all others two, with a limit of ten.
            // For example, ten Latin letters fit, and typing an eleventh gives 11 at i = 10, so
            // the text is cut to the first ten. Five Chinese characters reach exactly 10, and a
            // sixth is cut.
            for (int i = 0; i < str.length(); i++) {
                char temp = str.charAt(i);
                // 如果是英文，占用一个字节
                if (temp >= ' ' && temp <= 'z') {
                    mTextMaxlenght++;
                } else {// 否则占用两个字节
                    mTextMaxlenght += 2;
                }
                if (mTextMaxlenght > 10) {
                    // 截取新字符
                    String newStr = str.substring(0, i);
                    // setText fires this watcher again, but the cut text stays within ten units,
                    // so the nested pass changes nothing.
                    et_fence_name.setText(newStr);
                    editable = et_fence_name.getText();
                    // 新字符的长度
                    int newLen = editable.length();
                    // 旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    // 设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                    // Stop after the first cut, since the rest of the old string is no longer in
                    // the field.
                    break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Set by onEventFence from a map pick; while it is null, updateFence sends the fence's stored
     * coordinates.
     */
    private EventFence eventFence = null;

    HttpListener<String> fenceUpdateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            // Only 201 moves the flow on; a plain 200 does nothing more here, and any other code
            // shows the edit-failed toast.
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) // 请求方法为HEAD时，没有响应的Body。
                    return;
            } else if (responseCode == 201) {
                // Posts EventFenceCreated, then opens the device step for this fence's id with
                // add_type true, and finishes so that back does not return here.
                eventCreated();
                Intent intent = new Intent(activity, FenceAddDeviceStepNewActivity.class);
                intent.putExtra("[FenceAddDeviceActvity.class]", fence.id);
                intent.putExtra("add_type", true);
                startActivity(intent);
                finish();
            } else {
                String msg = "编辑失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A failure reply carrying 201 is ignored; every other code shows the edit-failed
            // toast.
            if (responseCode != 201) {
                String msg = "编辑失败";
                toastError(msg);
                return;
            }
        }
    };

    private HttpListener<String> httpListenerFenceInfo = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            // Only a 200 non-HEAD reply is parsed; other codes and failures leave the form as it
            // is.
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) // 请求方法为HEAD时，没有响应的Body。
                    return;
                String jsonStr = response.get();
                handleDataFenceInfo(jsonStr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_update_step_new);
        setToolBar();
        EventBus.getDefault().register(activity);
        findViewById(R.id.ll_fence_select).setOnClickListener(this);

        et_fence_name = (EditText)findViewById(R.id.tv_fence_name);
        et_fence_name.addTextChangedListener(textWatcher);
        cb_fence_out2 = (CheckBox)findViewById(R.id.cb_fence_out2);
        // The two checkboxes act as a radio pair: checking one unchecks the other and disables the
        // checked one, so it cannot be cleared by tapping it again.
        cb_fence_out2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    cb_fence_in1.setChecked(false);
                    cb_fence_out2.setEnabled(false);
                }else {
                    cb_fence_out2.setEnabled(true);
                }
            }
        });
        cb_fence_in1 = (CheckBox)findViewById(R.id.cb_fence_in1);
        cb_fence_in1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    cb_fence_out2.setChecked(false);
                    cb_fence_in1.setEnabled(false);
                }else {
                    cb_fence_in1.setEnabled(true);
                }
            }
        });
        // Applies the pairing to the layout's initial state before any fence data arrives; deaView
        // later checks the box matching msg_type.
        if (cb_fence_in1.isChecked()){
            cb_fence_out2.setChecked(false);
            cb_fence_in1.setEnabled(false);
        }else {
            cb_fence_in1.setChecked(false);
            cb_fence_out2.setEnabled(false);
        }
        et_radius = (EditText)findViewById(R.id.et_radius);
        et_area = (EditText)findViewById(R.id.et_area);
        tv_selected_device = (TextView)findViewById(R.id.tv_selected_device);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"编辑牧场",
                "下一步", null,
                visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Without the TAG extra, fence stays null and nothing is filled in.
        if (getIntent().hasExtra(TAG)){
            fence = (FenceBean) getIntent().getSerializableExtra(TAG);
            // With ISID present, the passed bean only supplies the id and the server copy fills
            // the form; otherwise the passed bean is shown directly.
            if (getIntent().hasExtra(ISID)){
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"编辑牧场",
                        "下一步", null,
                        visible, visible, visible, gone);
                getFenceInfo();
            }else{
                deaView();
                setDeviceCount(fence.devices_id.size());
            }
        }
    }

    /**
     * Copies the name, radius, computed area and alert type from fence into the form.
     */
    private void deaView(){
        String fence_name = fence.area_name;
        et_fence_name.setText(fence_name);
        int radius = fence.distance;
        et_radius.setText(radius+"");
        // Area is πr² truncated to int; for example, radius 100 gives 31415.926… and shows 31415.
        int area = (int)(Math.PI*radius*radius);
        String areaStr = area+"";
        et_area.setText(areaStr);
        int msg_type = fence.msg_type;
//        1 进入牧场，2 离开牧场
        if (msg_type == 1){
            cb_fence_in1.setChecked(true);
        }else{
            cb_fence_out2.setChecked(true);
        }
    }

    private void setDeviceCount(int count){
        tv_selected_device.setText(""+count);
    }

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        // An id with no case leaves intent null, so no screen starts.
        switch (v.getId()){
            case R.id.rl_choose:
                 intent = new Intent(activity,FenceUpdateDeviceActivity.class);
                intent.putExtra("[FenceUpdateDeviceActivity.class]", fence.id);
                break;
            case R.id.ll_fence_select:
                // The map picker gets the current centre and radius as separate extras plus the
                // whole bean; its choice comes back through onEventFence.
                intent = new Intent(activity,FenceSelectActivity.class);
                intent.putExtra("lng", fence.lng);
                intent.putExtra("lat", fence.lat);
                intent.putExtra("radius", fence.distance);
                intent.putExtra("[FenceSelectActivity.class]", fence);
                break;
        }
        if (intent != null){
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

    /**
     * 更新牧场
     */
    private void updateFence(){
        // Radius is checked before the name, so when both are invalid only the radius toast shows;
        // an empty or non-numeric radius fails parseInt.
        String area_name = et_fence_name.getText().toString().trim();
        String radius = et_radius.getText().toString();
        int radiusInt;
        try {
            radiusInt = Integer.parseInt(radius);
        } catch (NumberFormatException e) {
            toast("请填写正确的半径!");
            return;
        }
        int msg_type;
        // An unchecked enter box means type 2, leave.
        if (cb_fence_in1.isChecked()){
            msg_type = 1;
        }else{
            msg_type = 2;
        }
        if (StringUtils.isEmpty(area_name)){
            toast("请填写牧场名称!");
            return;
        }

        try {
            JSONObject jsonAll = new JSONObject();
            jsonAll.put("area_name",area_name);
            jsonAll.put("msg_type",msg_type);
            jsonAll.put("type","Round");
            jsonAll.put("distance",radiusInt);
            JSONObject jsonPoint = new JSONObject();
            // Without a map pick, the stored lat/lng are sent. Otherwise the centre comes from
            // the last EventFence, converted with gcj_To_84.
            if (eventFence == null){
                jsonPoint.put("lat",fence.lat);
                jsonPoint.put("lng",fence.lng);
            }else{
                double [] latlng = LatLngTransformUtils.gcj_To_84(eventFence.center.latitude,eventFence.center.longitude);
                jsonPoint.put("lat",latlng[0]);
                jsonPoint.put("lng",latlng[1]);
            }
            jsonAll.put("point",jsonPoint);

            String str = jsonAll.toString();
            // PUT to the fence's update URL with the auth token and JSON body and what = 0; the
            // reply goes to fenceUpdateListener.
            request = NoHttp.createStringRequest(HttpServer.UpdateFence(fence.id), RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(str);
            CallServer.getRequestInstance().add(this, 0, request, fenceUpdateListener, false, false);
        }catch (Exception e){
            toastError("编辑失败");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching this destroyed screen's views.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventFence(EventFence eventFence){
        this.eventFence = eventFence;
        int radius = eventFence.radius;
        et_radius.setText(radius+"");
        et_area.setText(""+eventFence.area);
    }

    private void eventCreated(){
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }

    @Subscribe
    public void onEventFenceDevice(EventFenceDevice event){
        setDeviceCount(event.count);
    }

    /**
     * 根据ID获取牧场
     */
    private void getFenceInfo(){
        String url = HttpServer.GetFenceById(fence.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity,0, request, httpListenerFenceInfo, false, false);
    }

    /**
     * 获取牧场信息
     */
    private void handleDataFenceInfo(String content){
        try {
            JSONObject jsonObject = new JSONObject(content);
            FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
            if (fenceBean != null){
                fence = fenceBean;
                deaView();
                setDeviceCount(fence.devices_id.size());
            }
        }catch (Exception e){

        }
    }

}
