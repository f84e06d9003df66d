/*
 * Lets the user assign devices to one existing fence, whose id arrives as the TAG extra. Loading
 * runs as two chained requests: the fence is fetched and parsed into fenceBean, then the device
 * list is fetched, filtered against the fence and shown through AdapterFenceDevice. Devices
 * already in the fence are collected into lastDeviceBeans. Each time the adapter reports a change
 * through choose, the checked set is compared with the previous snapshot and one add or remove
 * request is sent, and a successful reply posts EventFenceCreated. When opened with ISADD_TYPE,
 * leaving the screen goes on to FenceUpdateActivity instead of only closing.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑牧场添加动物的页面
 */

public class FenceAddDeviceActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener,
        AdapterFenceDevice.IChoseDevice {
    private AdapterFenceDevice adapter;
    private ListView listView;

    /**
     * Key of the intent extra holding the fence id; its text serves only as a key.
     */
    public static final String TAG = "[FenceAddDeviceActvity.class]";
    public static final String ISADD_TYPE = "add_type";
    /**
     * True when the ISADD_TYPE extra is present. It makes both back and the left toolbar icon open
     * FenceUpdateActivity.
     */
    private boolean add_type = false; // 创建圆围栏过来的
    private String fence_id = ""; // 围栏的id
    private Request<String> request = null;

    private boolean firstEnter = true;
    /**
     * Devices shown in the list. The adapter holds this same list, so additions appear after
     * notifyDataSetChanged.
     */
    private ArrayList<DeviceBean> arrays = null;
    /**
     * Devices that were already in the fence when the screen first loaded; also handed to the
     * adapter.
     */
    private ArrayList<DeviceBean> lastDeviceBeans = null;
    /**
     * Rebuilt on every choose call from the adapter's checked positions.
     */
    private ArrayList<DeviceBean> chooseDevices = new ArrayList<DeviceBean>(); // 选中的数据
    /**
     * Snapshot of the previous selection, which dealRequest diffs against to find the one device
     * added or removed.
     */
    private ArrayList<DeviceBean> tempDevices = new ArrayList<DeviceBean>(); // 中间临时数据


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_device);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加生物", "", null,
                visible, visible, invisible, gone);
        setToolbarClick(this);
    }
    /**
     * Handles the fence fetch. Only a 200 non-HEAD reply goes on to parsing; failures are silent
     * and leave the list empty.
     */
    private HttpListener<String> httpListenerChoose = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) { // 不是head请求，说明获取成功了。
                    String jsonStr = response.get();
                    handleDataChoose(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    @Override
    protected void initData() {
        // Without the fence id nothing is set up: the adapter stays null and no request is sent.
        if (getIntent().hasExtra(TAG)) {
            fence_id = getIntent().getStringExtra(TAG);
            arrays = new ArrayList<>();
            lastDeviceBeans = new ArrayList<>();
            adapter = new AdapterFenceDevice(activity, arrays, this, lastDeviceBeans);
            listView.setAdapter(adapter);
            if (getIntent().hasExtra(ISADD_TYPE)) { // 由创建圆围栏过来的。
                add_type = true;
                isBackFinish = false;
            }
            // Starts the chain: the fence is fetched first, and handleDataChoose then requests the
            // device list.
            requestChoose();
        }

    }

    private void requestChoose(){
        String url = HttpServer.GetFenceFromId(fence_id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerChoose, false, false);
    }
    private FenceBean fenceBean = new FenceBean();
    /**
     * Copies the fence fields into fenceBean, which is later passed to FenceUpdateActivity.
     * distance is optional, and point is read only for type Round. The device list is requested
     * only after every field parses; any exception is swallowed and the list is never loaded.
     */
    private void handleDataChoose(String content){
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

            // devices_id holds the ids of devices already in this fence; both the filter and the
            // preselection below depend on it.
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
            request();
        }catch (Exception e){
        }
    }

    private void request() {
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, getDeviceListener, false, false);
    }

    /**
     * Makes the X-Result-Count header be read only on the first device-list reply.
     */
    private boolean need = true;
    HttpListener<String> getDeviceListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) { // 不是head请求，说明获取成功了。
                    String jsonSTr = response.get();
                    if (need) {
                        List<String> counts = response.getHeaders().getValues("X-Result-Count");
                        Integer.parseInt(counts.get(0));
                        need = false;
                    }
                    L.i(jsonSTr);
                    handleDeviceData(jsonSTr);
                }
            } else {
                String msg = "获取失败";
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            String msg = "获取失败";
            toastError(msg);
        }
    };

    /**
     * Each JSON object goes through JSONUtils.getAnimalDevice, and null results are skipped.
     */
    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                if (deviceBean != null) {
                    // A device with total_area of 3 or more is listed only if this fence's
                    // devices_id contains its id; any other device is listed. For example, with
                    // devices_id [d1], d1 at total_area 3 is shown, d2 at 3 is hidden and d3 at 0
                    // is shown.
                    if (deviceBean.total_area >= 3) {
                        ArrayList<String> ids =  fenceBean.devices_id;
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
            // The toast only informs; the adapter is still refreshed below.
            if (arrays.size() == 0) {
                T.bottomToast(activity, "没有可分配到牧场的设备!");
            }
            // Runs once, adding to lastDeviceBeans every listed device whose id appears in
            // devices_id, in devices_id order.
            if (firstEnter) { // 第一次进入界面
                firstEnter = false;
                if (arrays.size() > 0) {
                    ArrayList<String> ids =  fenceBean.devices_id;
                    if(ids.size() > 0){
                        for (int i = 0; i < ids.size(); i++) {
                            String id = ids.get(i);
                            for (int j = 0; j < arrays.size(); j++) {
                                DeviceBean device = arrays.get(j);
                                String id_ =  device.id;
                                if (id.equals(id_)) {
                                    lastDeviceBeans.add(device);
                                }
                            }
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any parse error shows the exception message as a toast and skips the refresh.
            toast(e.getMessage());
        }
    }

    @Override
    protected void clickListener(View v) {

    }


    @Override
    public void leftImgClick() {
        if (add_type) {
            goEditActivity();
        } else {
            finish();
        }
    }

    /**
     * Opens FenceUpdateActivity with fenceBean and the [is_id] flag, slides it in from the right,
     * and closes this screen.
     */
    private void goEditActivity() {
        Intent intent = new Intent(activity, FenceUpdateActivity.class);
        intent.putExtra("[FenceUpdateActivity.calss]", fenceBean);
        intent.putExtra("[is_id]", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then the same routing as the left icon, so in the add
        // flow back still opens the edit screen.
        super.onBackPressed();
        if (add_type) {
            goEditActivity();
        } else {
            finish();
        }
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private boolean isFirstChoose = true;

    /**
     * Callback from the adapter after a selection change. It gathers every position whose state is
     * true and looks up that item. On the first call this selection becomes the snapshot, and an
     * add for its first device is sent only when the fence had no devices at load. An empty
     * selection makes get(0) throw inside the try, so nothing is sent. Later calls go to
     * dealRequest.
     */
    @Override
    public void choose() {
        chooseDevices.clear();
        HashMap<Integer, Boolean> state = adapter.state;
        Set<Map.Entry<Integer, Boolean>> entrySet = state.entrySet();
        Iterator<Map.Entry<Integer, Boolean>> iter = entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            Integer key = entry.getKey();
            Boolean val = entry.getValue();
            if (val == true) {
                DeviceBean deviceBean = (DeviceBean) adapter.getItem(key);
                chooseDevices.add(deviceBean);
            }
        }
        if (isFirstChoose) { // 第一次选择设备，直接可以选择。
            tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
            isFirstChoose = false;
            if (lastDeviceBeans.size() == 0) {
                try {
                    addMethod(chooseDevices.get(0).id);
                } catch (Exception e) {
                }
            }
        } else {
            dealRequest();
        }
    }

    /**
     * Sends at most one request per call. If the selection shrank, the old snapshot minus the
     * current selection leaves the cleared device: snapshot [A, B] with selection [A] leaves [B],
     * so B is removed. If it grew, the current selection minus the snapshot gives the new device:
     * going from [A] to [A, B] adds B. Equal sizes send nothing, and removal from the copies goes
     * by DeviceBean.equals.
     */
    private synchronized void dealRequest() {
        ArrayList<DeviceBean> devices = (ArrayList<DeviceBean>) tempDevices.clone(); // 上一次选中的数据。
        if (tempDevices.size() > chooseDevices.size()) { // 取消设备的发送
            for (DeviceBean device : chooseDevices) {
                devices.remove(device);
            }
            try {
                String id = devices.get(0).id;
                // The snapshot is updated before the request goes out, so it follows the
                // checkboxes even if the server rejects the change. This also makes the size check
                // below see equal lists.
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                deleteMethod(id);
            } catch (Exception e) {
            }
        }
        ArrayList<DeviceBean> devices1 = (ArrayList<DeviceBean>) chooseDevices.clone(); // 保持选择的新数据。
        if (tempDevices.size() < chooseDevices.size()) {
            for (DeviceBean device : tempDevices) {
                devices1.remove(device);
            }
            try {
                String id = devices1.get(0).id;
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                addMethod(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a PUT to the add URL for this fence and device, using a local request and leaving the
     * field untouched.
     */
    private void addMethod(String id) throws JSONException {
        String url = HttpServer.AddDevicesFromFence(fence_id, id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, addListener, false, false);
    }

    HttpListener<String> addListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 counts as added and notifies subscribers; 200 does nothing and other codes
            // show 添加失败.
            if (responseCode == 200) {
            } else if (responseCode == 201) {
                updateHandle();
            } else {
                toastError("添加失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            toastError("添加失败");
        }
    };

    /**
     * Removal is also a PUT, to the delete URL; any exception while building it is swallowed.
     */
    private void deleteMethod(String id) {
        try {
            String url = HttpServer.DelDevicesFromFence(fence_id, id);
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, false, false);
        } catch (Exception e) {
        }
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // 204 means removed and notifies subscribers. Codes of 400 and above show an error,
            // and other codes are ignored.
            if (responseCode == 204) { // 移除设备成功了
                updateHandle();
            } else if (responseCode >= 400) {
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
     * Posts the same data-free EventFenceCreated that FenceAddActivity uses, so listeners refresh
     * after an add or a remove.
     */
    private void updateHandle() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }
}
