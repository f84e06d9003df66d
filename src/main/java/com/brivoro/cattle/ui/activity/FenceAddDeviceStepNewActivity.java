/*
 * Lets the user add devices to an existing fence or take them off it, sending one server call for
 * each tap rather than a batch at the end. initData reads the fence id from the intent and GETs
 * the fence. Only after that parses does it GET the device list, which it filters against the
 * fence's devices_id and uses to pre-mark devices already in the fence. Each selection change
 * comes back through choose(), which compares the selection with the last snapshot and sends a
 * single add or delete PUT. A successful add or delete posts EventFenceCreated on the default
 * EventBus.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterFenceDevice;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.T;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenceAddDeviceStepNewActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener,AdapterFenceDevice.IChoseDevice {
    /**
     * Doubles as the intent extra key that carries the fence id; without that extra initData
     * builds no adapter and sends no request.
     */
    public static final String TAG = "[FenceAddDeviceActvity.class]";
    /**
     * Only the presence of this extra is checked, never its value; when present it sets add_type
     * and turns off isBackFinish.
     */
    public static final String ISADD_TYPE = "add_type";
    private boolean add_type = false;
    private String fence_id = "";
    /**
     * Reused by the fence GET, the device-list GET and the delete PUT; addMethod uses its own
     * local request instead.
     */
    private Request<String> request = null;
    // 设备列表
    private ListView listView;
    private TextView tv_choose_count;
    private boolean firstEnter=true;
    /**
     * The same instance is handed to the adapter, so filling it and calling notifyDataSetChanged
     * refreshes the list without a new adapter.
     */
    private ArrayList<DeviceBean>  arrays=null;
    private LinearLayout ll_has,ll_no;
    private AdapterFenceDevice adapter;
    /**
     * Devices that were already in the fence when the screen opened; filled only on the first
     * device-list response and shared with the adapter.
     */
    private ArrayList<DeviceBean>  lastDeviceBeans=null;
    //选中设备
    private ArrayList<DeviceBean> chooseDevices=new ArrayList<>();
    /**
     * Snapshot of the selection as of the last add or delete; dealRequest compares against it to
     * find which single device changed.
     */
    private ArrayList<DeviceBean> tempDevices=new ArrayList<>();
    private int chooseDevice=0;
    public  int allDevice=0;
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_device_step_new);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
        tv_choose_count = (TextView) findViewById(R.id.tv_choose_count);
    }

    /**
     * Shows selected over total, for example 2 chosen of 5 listed gives "2/5".
     */
    private void setChooseDeviceCount() {
        String tips=chooseDevice+"/"+allDevice;
        tv_choose_count.setText(tips);
    }

    @Override
    protected void initToolBar() {
        // Back arrow, title 添加生物 and right-hand text 完成; the four flags set which toolbar parts
        // are shown.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加生物", "完成", null, gone, visible, visible, gone);
        setToolbarClick(this);
    }


    @Override
    protected void initData() {
        if (getIntent().hasExtra(TAG)) {
            fence_id = getIntent().getStringExtra(TAG);
            arrays=new ArrayList<>();
            lastDeviceBeans=new ArrayList<>();
            // The adapter is built before any request so the list exists when responses fill
            // arrays and lastDeviceBeans.
            adapter=new AdapterFenceDevice(activity,arrays,this,lastDeviceBeans);
            listView.setAdapter(adapter);
            if(getIntent().hasExtra(ISADD_TYPE)){
                add_type=true;
                isBackFinish=false;
            }
            requestChoose();
        }
    }

    /**
     * GETs the fence with the app token in the X-Druid-Authentication header; the reply goes to
     * httpListenerChoose.
     */
    private void requestChoose() {
        String url = HttpServer.GetFenceFromId(fence_id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request,httpListenerChoose, false, false);
    }

    private HttpListener<String> httpListenerChoose = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply is parsed. Any other code or a failed request does nothing, so the
            // device list is never requested.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    handleDataChoose(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private FenceBean fenceBean = new FenceBean();

    /**
     * id, area_name, msg_type and type must be present, or the JSONException lands in the catch,
     * shows 获取失败 and skips the device request. distance and devices_id are optional, and point is
     * read only when type is Round.
     */
    private void handleDataChoose(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            String id = jsonObject.getString("id");
            fenceBean.id = id;
            String area_name = jsonObject.getString("area_name");
            fenceBean.area_name = area_name;
            int msg_type = jsonObject.getInt("msg_type");
            fenceBean.msg_type = msg_type;
            if (jsonObject.has("distance")) {
                int distance = jsonObject.getInt("distance");
                fenceBean.distance = distance;
            }
            String type = jsonObject.getString("type");
            fenceBean.type = type;
            if (jsonObject.has("devices_id")) {
                JSONArray devices_id = jsonObject.getJSONArray("devices_id");
                for (int j = 0; j < devices_id.length(); j++) {
                    String did = devices_id.getString(j);
                    fenceBean.devices_id.add(did);
                }
            }
            if (fenceBean.type.equals("Round")) {
                JSONObject point = jsonObject.getJSONObject("point");
                double lat = point.getDouble("lat");
                fenceBean.lat = lat;
                double lng = point.getDouble("lng");
                fenceBean.lng = lng;
            }
            // lastDeviceBeans is filled only after the device list arrives, which sets the count
            // again.
            chooseDevice=lastDeviceBeans.size();
            // The device list is asked for only at this point because handleDeviceData filters and
            // pre-selects using fenceBean.devices_id.
            request();
        }catch (Exception e){
            toastError("获取失败");
        }
    }

    private  void request(){
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, getDeviceListener, false, false);
    }

    /**
     * Makes the X-Result-Count header check run only on the first successful device-list reply.
     */
    private boolean need = true;

    HttpListener<String> getDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    if (need) {
                        List<String> counts = response.getHeaders().getValues("X-Result-Count");
                        // Only the first header value is used; zero chooses the empty view, any
                        // other count the data view.
                        int count = Integer.parseInt(counts.get(0));
                        if (count != 0) {
                            showDataView(true);
                        } else {
                            showDataView(false);
                        }
                        need = false;
                    }
                    L.i(jsonSTr);
                    handleDeviceData(jsonSTr);
                }
            }else {
                String msg="获取失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            String msg="获取失败";
            toastError(msg);
        }
    };



    /**
     * Turns the device JSON array into list rows. A device with total_area of 3 or more is kept
     * only if its id is in the fence's devices_id; smaller ones are always kept. For example, a
     * device with total_area 3 that is not in the fence is left out, while one with total_area 2
     * is listed.
     */
    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for(int i=0;i<jsonArray.length();i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                // Entries that JSONUtils.getAnimalDevice returns as null are skipped.
                if(deviceBean!=null) {
                    if (deviceBean.total_area >= 3) {
                        ArrayList<String> ids = fenceBean.devices_id;
                        String id_ = deviceBean.id;
                        for (int index = 0; index < ids.size(); index++) {
                            String id = ids.get(index);
                            if (id.equals(id_)) {
                                arrays.add(deviceBean);
                            }
                        }
                    } else {
                        arrays.add(deviceBean);
                    }
                }
            }
                if (arrays.size() == 0) {
                    T.bottomToast(activity, "没有可分配到牧场的设备!");
                }
                // Pre-selection runs once, so later replies cannot add the fence's devices to
                // lastDeviceBeans again.
                if (firstEnter) {
                    firstEnter = false;
                    //进入的时候已经选中了部分数据
                    if (arrays.size() > 0) {
                        ArrayList<String> ids = fenceBean.devices_id;
                        if (ids.size() > 0) {
                            //第一次进来的设备内容
                            for (int i = 0; i < ids.size(); i++) {
                                String id = ids.get(i);
                                for (int j = 0; j < arrays.size(); j++) {
                                    DeviceBean device = arrays.get(j);
                                    String id_ = device.id;
                                    if (id.equals(id_)) {
                                        lastDeviceBeans.add(device);
                                    }
                                }
                            }
                        }
                    }
                }
            chooseDevice=lastDeviceBeans.size();
            allDevice=arrays.size();
            setChooseDeviceCount();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception while parsing is shown to the user as a toast of its message.
            toast(e.getMessage());
        }
    }

    private boolean isFirstChoose=true;

    /**
     * Called by the adapter when a checkbox changes. It rebuilds chooseDevices from adapter.state,
     * whose keys are list positions and whose true values mark selected rows.
     */
    @Override
    public void choose() {
        chooseDevices.clear();
        HashMap<Integer, Boolean> state = adapter.state;
        Iterator<Map.Entry<Integer, Boolean>> iter = state.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            Integer key = entry.getKey();
            Boolean val = entry.getValue();
            if(val){
                DeviceBean deviceBean = (DeviceBean) adapter.getItem(key);
                chooseDevices.add(deviceBean);
            }
        }
        // The first call only records the snapshot. It sends an add, for the first chosen device,
        // only when the fence started with no devices; an empty selection throws there and is
        // silently ignored. Every later call goes through dealRequest.
        if(isFirstChoose){
            tempDevices=(ArrayList<DeviceBean>)chooseDevices.clone();
            isFirstChoose=false;
            if(lastDeviceBeans.size()==0){
                try {
                    addMethod(chooseDevices.get(0).id);
                }catch (Exception e){

                }
            }
        }else{
            dealRequest();
        }
        chooseDevice=chooseDevices.size();
        setChooseDeviceCount();
    }

    /**
     * Compares the snapshot with the current selection by size. If the snapshot is larger, the
     * first device left over after removing the selection is deleted; if it is smaller, the first
     * new device is added; equal sizes send nothing. Example: snapshot [a, b] with selection [a]
     * deletes b, then selection [a, c] adds c.
     */
    private synchronized  void dealRequest() {
        ArrayList<DeviceBean> devices=(ArrayList<DeviceBean>) tempDevices.clone();
        if(tempDevices.size()>chooseDevices.size()){                                             //删除元素
            for (DeviceBean device:chooseDevices) {
                // remove relies on DeviceBean's equals to match the same device across the two
                // lists.
                devices.remove(device);
            }
            try {
                String id=devices.get(0).id;
                // The snapshot moves to the new selection before the request is sent, so it stays
                // updated even if the server call later fails.
                tempDevices=(ArrayList<DeviceBean>)chooseDevices.clone();
                deleteMethod(id);
            }catch (Exception e){

            }

        }
        ArrayList<DeviceBean> devices1=(ArrayList<DeviceBean>)chooseDevices.clone();                 //加入元素
        if(tempDevices.size()<chooseDevices.size()){
            for (DeviceBean device:tempDevices) {
                devices1.remove(device);
            }
            try {
                String id=devices1.get(0).id;
                tempDevices=(ArrayList<DeviceBean>)chooseDevices.clone();
                addMethod(id);
            }catch (Exception e){

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    /**
     * Sends an add as a PUT built from the fence id and device id; the local request leaves the
     * shared request field alone.
     */
    private void addMethod(String id) throws JSONException {
        String url = HttpServer.AddDevicesFromFence(fence_id, id);
        Request<String> resquest = NoHttp.createStringRequest(url, RequestMethod.PUT);
        resquest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, resquest, addListener, false, false);
    }

    HttpListener<String> addListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode != 200) {
                // Only 201 counts as added. Any other code, 200 included, posts no event, and any
                // code but 200 shows 添加失败.
                if (responseCode == 201) {
                    updateHandle();
                } else {
                    toastError("添加失败");
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            toastError("添加失败");
        }
    };

    /**
     * Removal is also sent as a PUT, to the delete URL; an exception while building or queueing it
     * is swallowed.
     */
    private void deleteMethod(String id) {
        try {
        String url = HttpServer.DelDevicesFromFence(fence_id, id);
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, deleteListener, false, false);
        }catch (Exception e){

        }
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 204 counts as deleted and posts the event. Codes of 400 or more show 删除失败, and
            // other codes, 200 included, do neither.
            if (response.getHeaders().getResponseCode() == 204) {
                 updateHandle();
            } else if (response.getHeaders().getResponseCode() >= 400) {
                toastError("删除失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            toastError("删除失败");
        }
    };

    /**
     * Posts a fresh EventFenceCreated so EventBus subscribers can react to the changed device set.
     */
    private void updateHandle() {
        EventFenceCreated eventFenceCreated=new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }

    private void showDataView(boolean hasData) {
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void leftImgClick() {
     finish();
    }

    @Override
    public void rightImgClick() {
    }
    /**
     * Opens FenceUpdateStepNewActivity with the parsed fenceBean and the [is_id] flag set to true,
     * slides it in and closes this screen.
     */
    private void goEditActivity() {
        Intent intent = new Intent(activity, FenceUpdateStepNewActivity.class);
        intent.putExtra("[FenceUpdateActivity.calss]", fenceBean);
        intent.putExtra("[is_id]", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and finish is called again after it.
        super.onBackPressed();
        finish();
    }

    /**
     * Tapping 完成 only closes the screen; adds and deletes were already sent on each selection
     * change, so nothing is submitted here.
     */
    @Override
    public void rightTextClick() {
    finish();
    }
}
