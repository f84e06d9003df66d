/*
 * Lists devices that can be put into one fence and keeps the server's fence membership in step
 * with the user's ticks. initData reads the fence id and starts a chain: requestChoose fetches the
 * fence, handleDataChoose stores its fields and calls request, and handleDeviceData fills the
 * adapter list and marks devices already in the fence. Each time the adapter reports a change
 * through choose(), the current ticks are compared with the last snapshot. At most one add or
 * delete PUT is then sent, and each success posts EventFenceCreated. A counter shows chosen over
 * listed devices.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

public class FenceAddStepChooseDeviceActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener, AdapterFenceDevice.IChoseDevice {

    public static final String TAG = "[" + FenceAddStepChooseDeviceActivity.class.getSimpleName() + ".class]";

    /**
     * Only the presence of this extra is checked, not its value. When it is present, add_type
     * becomes true and the BaseActivity field isBackFinish is cleared.
     */
    public static final String ISADD_TYPE = "add_type";

    private boolean add_type = false;

    private AdapterFenceDevice adapter;
    private String fence_id = "";

    private Request<String> request = null;

    private ListView listView;
    private TextView tv_choose_count;

    private boolean firstEnter = true;
    /**
     * Backing list shared with the adapter, so appending to it and calling notifyDataSetChanged
     * updates the rows. Nothing in this class ever clears it.
     */
    private ArrayList<DeviceBean> arrays = null;
    /**
     * Devices already in the fence at first load, also passed to the adapter. Whether it is empty
     * decides if the first choose() call sends an add.
     */
    private ArrayList<DeviceBean> lastDeviceBeans = null;
    private ArrayList<DeviceBean> chooseDevices = new ArrayList<>();
    /**
     * Snapshot of the selection as of the last add or delete sent; dealRequest diffs chooseDevices
     * against it.
     */
    private ArrayList<DeviceBean> tempDevices = new ArrayList<>();
    private int chooseDevice = 0;
    public int allDevice = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_device_step_new);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
        tv_choose_count = (TextView) findViewById(R.id.tv_choose_count);
    }

    private void setChooseDeviceCount() {
        // For example, 2 chosen of 5 listed shows "2/5".
        String tips = chooseDevice + "/" + allDevice;
        tv_choose_count.setText(tips);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加生物",
                "完成", null, gone, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Without the fence id extra, no adapter is set and no request is made, so the list stays
        // empty.
        if (getIntent().hasExtra(FenceAddStepChooseDeviceActivity.TAG)) {
            fence_id = getIntent().getStringExtra(FenceAddStepChooseDeviceActivity.TAG);
            arrays = new ArrayList<>();
            lastDeviceBeans = new ArrayList<>();
            adapter = new AdapterFenceDevice(activity, arrays, this, lastDeviceBeans);
            listView.setAdapter(adapter);
            if (getIntent().hasExtra(ISADD_TYPE)) {
                add_type = true;
                isBackFinish = false;
            }
            requestChoose();
        }
    }

    private void requestChoose() {
        String url = HttpServer.GetFenceFromId(fence_id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerChoose, false, false);
    }

    private HttpListener<String> httpListenerChoose = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply to a non-HEAD request is parsed. Other replies and failures are
            // ignored, and then the device list is never fetched.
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
     * fenceBean is a field, so ids are appended to whatever it already holds. lastDeviceBeans is
     * filled only in handleDeviceData, which runs after this and sets chooseDevice from it.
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
            // distance and devices_id are optional, while id, area_name, msg_type and type are
            // required. A missing required key throws, the empty catch ends the chain, and
            // request() is never called.
            if (jsonObject.has("distance")) {
                int distance = jsonObject.getInt("distance");
                fenceBean.distance = distance;
            }
            String type = jsonObject.getString("type");
            fenceBean.type = type;
            if (jsonObject.has("devices_id")) {
                JSONArray devices_id = jsonObject.getJSONArray("devices_id");
                for (int i = 0; i < devices_id.length(); i++) {
                    String did = devices_id.getString(i);
                    fenceBean.devices_id.add(did);
                }
            }
            // Only a "Round" fence has its centre point read; other shapes keep just the common
            // fields.
            if (fenceBean.type.equals("Round")) {
                JSONObject point = jsonObject.getJSONObject("point");
                double lat = point.getDouble("lat");
                fenceBean.lat = lat;
                double lng = point.getDouble("lng");
                fenceBean.lng = lng;
            }
            chooseDevice = lastDeviceBeans.size();
            request();
        } catch (Exception e) {
        }
    }

    private void request() {
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, getDeviceListener, false, false);
    }

    /**
     * need limits reading the X-Result-Count header to the first successful reply. Its first value
     * is parsed as an int and passed to showDataView, which has no body.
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

    private void showDataView(boolean has) {
    }

    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null) {
                    // Devices whose total_area is 3 or more are listed only if their id is in this
                    // fence's devices_id; all others are listed. A device with total_area 3
                    // outside the fence is skipped, while one with total_area 2 is shown. The
                    // inner loop adds once per matching id, so a repeated id adds the device
                    // repeatedly.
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
                com.brivoro.cattle.utils.T.bottomToast(activity, "没有可分配到牧场的设备!");
            }
            // Preselection runs only once. lastDeviceBeans gets every listed device whose id is in
            // devices_id, in devices_id order, and chooseDevice becomes that count.
            if (firstEnter) {
                firstEnter = false;
                if (arrays.size() > 0) {
                    ArrayList<String> ids = fenceBean.devices_id;
                    if (ids.size() > 0) {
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
                chooseDevice = lastDeviceBeans.size();
            }
            allDevice = arrays.size();
            setChooseDeviceCount();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * adapter.state maps a row index to its tick state. HashMap iteration has no guaranteed order,
     * so chooseDevices need not follow list order, and getItem(key) relies on each key being a
     * valid row index.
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
            if (val) {
                DeviceBean deviceBean = (DeviceBean) adapter.getItem(key);
                chooseDevices.add(deviceBean);
            }
        }
        // The first call only records the snapshot, except when nothing was preselected: then it
        // sends an add for the first ticked device. get(0) on an empty selection throws and is
        // swallowed. Later calls diff through dealRequest.
        if (isFirstChoose) {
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
        chooseDevice = chooseDevices.size();
        setChooseDeviceCount();
    }

    private boolean isFirstChoose = true;

    /**
     * The two branches exclude each other: after the shrink branch, tempDevices is no smaller than
     * chooseDevices. So at most one request goes out per call, and equal sizes send nothing.
     * Snapshot [A, B, C] against ticks [A, C] leaves [B], so B is deleted and the snapshot becomes
     * [A, C]. Ticks [A, C, D] against [A, C] leave [D], which is added.
     */
    private synchronized void dealRequest() {
        ArrayList<DeviceBean> devices = (ArrayList<DeviceBean>) tempDevices.clone();
        if (tempDevices.size() > chooseDevices.size()) {
            for (DeviceBean device : chooseDevices) {
                // remove(Object) matches by DeviceBean.equals and removes only the first equal
                // element.
                devices.remove(device);
            }
            try {
                String id = devices.get(0).id;
                // The snapshot is updated before the request is sent, so a failed delete or add is
                // not retried on a later diff.
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                deleteMethod(id);
            } catch (Exception e) {
            }
        }
        ArrayList<DeviceBean> devices1 = (ArrayList<DeviceBean>) chooseDevices.clone();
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * 添加接口
     */
    private void addMethod(String id) throws JSONException {
        // Adding and removing both use PUT; the fence id comes from the intent and the device id
        // goes into the URL built by HttpServer.
        String url = HttpServer.AddDevicesFromFence(fence_id, id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, addListener, false, false);
    }

    /**
     * 删除接口
     */
    private void deleteMethod(String id) {
        try {
            String url = HttpServer.DelDevicesFromFence(fence_id, id);
            // Unlike addMethod, this stores the request in the shared request field, replacing the
            // reference kept from the last fence or list fetch.
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, false, false);
        } catch (Exception e) {
        }
    }

    HttpListener<String> addListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            switch (responseCode) {
                // Adding succeeds only on 201, and removal on 204. Both post EventFenceCreated so
                // fence views refresh; any other code shows 添加失败.
                case 201: // 分配成功
                    updateHandle();
                    break;
                default:
                    toastError("添加失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            toastError("添加失败");
        }
    };

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // 204 posts the refresh event, codes of 400 and above show 删除失败, and any other code is
            // ignored.
            if (response.getHeaders().getResponseCode() == 204) {
                updateHandle();
            } else if (response.getHeaders().getResponseCode() >= 400) {
                toastError("删除失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            toastError("删除失败");
        }
    };

    /**
     * Only notifies other screens; this screen does not reload its own list.
     */
    private void updateHandle() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {
        // The 完成 button only closes the screen. Every tick change was already sent by choose(), so
        // nothing is left to submit.
        finish();
    }
}
