/*
 * Assigns devices to one fence from a checkable list. The fence id arrives as an intent extra, and
 * the fence is fetched first because its devices_id list decides which devices appear and which
 * start as already assigned. Only then is the device list fetched and loaded into the adapter.
 * After that, each selection change calls choose(), which rebuilds the checked set, posts events
 * and compares it with the last snapshot. At most one PUT is sent per call, to add or remove a
 * single device, and a confirmed change posts EventFenceCreated again.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.event.EventFenceDevice;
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

public class FenceUpdateDeviceActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener, AdapterFenceDevice.IChoseDevice {

    /**
     * Also used as the intent extra key for the fence id; without that extra, initData builds no
     * adapter and sends no request.
     */
    public static final String TAG = "[FenceUpdateDeviceActivity.class]";
    /**
     * Inserted into every fence URL, so it must be set before requestChoose, addMethod or
     * deleteMethod run.
     */
    private String fence_id = "";
    private ListView listView;
    private AdapterFenceDevice adapter;
    /**
     * Shared by requestChoose, request and deleteMethod, each of which overwrites it; addMethod
     * uses its own local request instead.
     */
    private Request<String> request = null;
    /**
     * Makes lastDeviceBeans get filled from the first device list response only, not from any
     * later one.
     */
    private boolean firstEnter = true;
    /**
     * The same list instance is handed to the adapter, so rows are added here and then shown
     * through notifyDataSetChanged.
     */
    private ArrayList<DeviceBean> arrays = null;
    /**
     * Devices that the fence already held when the screen opened; it is also handed to the
     * adapter.
     */
    private ArrayList<DeviceBean> lastDeviceBeans = null;
    /**
     * Cleared and rebuilt from the adapter's check state on each choose() call.
     */
    private ArrayList<DeviceBean> chooseDevices = new ArrayList<>();
    /**
     * The selection as it stood after the last request was sent; dealRequest compares against it
     * to find the single device that changed.
     */
    private ArrayList<DeviceBean> tempDevices = new ArrayList<>();
    private HttpListener<String> httpListenerChoose = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 200 is handled; any other code on success is ignored without a message.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())// 不用缓存，也不需要返回数据。
                    return;
                String jsonStr = response.get();
                handleDataChoose(jsonStr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
        }
    };
    /**
     * Filled by handleDataChoose; its devices_id list is read later by handleDeviceData.
     */
    private FenceBean fenceBean = new FenceBean();
    /**
     * Makes the X-Result-Count header get read only on the first device list response.
     */
    private boolean need = true;
    HttpListener<String> getDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())// 不用缓存，也不需要返回数据。
                    return;
                String jsonSTr = response.get();
                if (need) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    Integer.parseInt(counts.get(0));
                    need = false;
                }
                L.i(jsonSTr);
                handleDeviceData(jsonSTr);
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
     * Marks the first choose() call, which only stores a snapshot and may add one device, instead
     * of comparing selections.
     */
    private boolean isFirstChoose = true;
    HttpListener<String> addListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 counts as success. Any other code shows 添加失败 and posts no event.
            if (responseCode == 201) {//设备添加成功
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
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 204 counts as success. Any other code posts no event; an error code shows
            // 移除失败.
            if (responseCode == 204) {//设备移除成功
                updateHandle();
            } else if (responseCode >= 400) {
                toastError("移除失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            toastError("移除失败");
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_device);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {

        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow)
                , "添加生物"
                , ""
                , null
                , visible
                , visible
                , invisible
                , gone);

        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra(TAG)) {
            fence_id = getIntent().getStringExtra(TAG);
            arrays = new ArrayList<>();
            lastDeviceBeans = new ArrayList<>();
            adapter = new AdapterFenceDevice(activity, arrays, this, lastDeviceBeans);
            listView.setAdapter(adapter);
            // The fence must be loaded before the devices, because filtering depends on
            // fenceBean.devices_id; handleDataChoose starts the device request.
            requestChoose();
        }

    }

    private void requestChoose() {
        String url = HttpServer.GetFenceFromId(fence_id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // Every request in this class carries the app token in this header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request,
                httpListenerChoose, false, false);
    }

    private void handleDataChoose(String content) {

        try {
            JSONObject jsonObject = new JSONObject(content);
            // getString and getInt throw if a key is missing, which sends control to the catch
            // below; only distance and devices_id are optional.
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

            // The point is read only for the "Round" type; other types leave lat and lng
            // unchanged.
            if (fenceBean.type.equals("Round")) {
                JSONObject point = jsonObject.getJSONObject("point");
                double lat = point.getDouble("lat");
                fenceBean.lat = lat;
                double lng = point.getDouble("lng");
                fenceBean.lng = lng;
            }

            // Runs only if parsing got this far, so a bad fence response means no device list is
            // requested.
            request();
        } catch (Exception e) {
            toastError("获取失败");
        }
    }

    private void request() {
        request = NoHttp.createStringRequest(HttpServer.DeviceList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request,
                getDeviceListener, false, false);
    }

    private void handleDeviceData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null) {
                    // Devices already in 3 or more areas are only listed if they belong to this fence
                    if (deviceBean.total_area >= 3) {
                        ArrayList<String> plant_device_id = fenceBean.devices_id;
                        String id = deviceBean.id;
                        for (int j = 0; j < plant_device_id.size(); j++) {
                            String did = plant_device_id.get(j);
                            if (did.equals(id)) {
                                arrays.add(deviceBean);
                            }
                        }
                    } else {
                        arrays.add(deviceBean);
                    }
                }
            }
            // The toast only tells the user; the adapter is still refreshed below.
            if (arrays.size() == 0) {
                com.brivoro.cattle.utils.T.bottomToast(activity, "没有可分配到牧场的设备!");
            }
            // Marks as already assigned each listed device whose id appears in devices_id. For
            // example, with devices_id [A] and listed devices A and B, lastDeviceBeans becomes
            // [A].
            if (firstEnter) {
                firstEnter = false;
                if (arrays.size() > 0) {
                    ArrayList<String> plant_device_id = fenceBean.devices_id;
                    if (plant_device_id.size() > 0) {
                        for (int i = 0; i < plant_device_id.size(); i++) {
                            String did = plant_device_id.get(i);
                            for (int j = 0; j < arrays.size(); j++) {
                                DeviceBean device = arrays.get(j);
                                String id = device.id;
                                if (did.equals(id)) {
                                    lastDeviceBeans.add(device);
                                }
                            }
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any parse failure shows the exception message, and devices added to arrays before
            // the failure stay in the list.
            toast(e.getMessage());
        }
    }


    @Override
    protected void clickListener(View v) {

    }


    @Override
    public void leftImgClick() {
        finish();
    }


    @Override
    public void choose() {
        // adapter.state maps row positions to checked flags. Only entries marked true become
        // devices, and they are added in HashMap order, not list order.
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

        // The count and EventFenceCreated are posted before any request is sent, so they follow
        // the local selection and not the server.
        eventChoosed(chooseDevices.size());

        // On the first call the selection is stored as the snapshot. A request goes out only if
        // the fence started with no devices, and then only for chooseDevices.get(0). If nothing is
        // checked, get(0) throws, the empty catch takes it and nothing is sent.
        if (isFirstChoose) {
            tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
            isFirstChoose = false;
            if (lastDeviceBeans.size() == 0) {
                try {
                    DeviceBean deviceBean = chooseDevices.get(0);
                    String did = deviceBean.id;
                    addMethod(did);
                } catch (Exception e) {

                }
            }

        } else {
            dealRequest();
        }
    }


    private void eventChoosed(int count) {
        EventFenceDevice event = new EventFenceDevice();
        event.count = count;
        EventBus.getDefault().post(event);

        eventCreated();
    }

    private void eventCreated() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }

    /**
     * Compares the current selection with the previous one and removes or adds the changed device.
     */
    private synchronized void dealRequest() {
        // Removal case: with tempDevices {A,B} and chooseDevices {A}, removing each chosen device
        // leaves {B}, so B is deleted and the snapshot becomes {A}. remove(Object) matches devices
        // through DeviceBean.equals.
        ArrayList<DeviceBean> devices = (ArrayList<DeviceBean>) tempDevices.clone();
        if (tempDevices.size() > chooseDevices.size()) {
            for (DeviceBean device : chooseDevices) {
                devices.remove(device);
            }
            try {
                String id = devices.get(0).id;
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                deleteMethod(id);

            } catch (Exception e) {

            }

        }

        // Addition case, the mirror of the block above. If the first block ran, it already set
        // tempDevices to the current selection, so the sizes now match and this block is skipped.
        // Each call therefore sends at most one request, and a change that keeps the count the
        // same sends none.
        devices = (ArrayList<DeviceBean>) chooseDevices.clone();
        if (tempDevices.size() < chooseDevices.size()) {
            for (DeviceBean device : tempDevices) {
                devices.remove(device);
            }
            try {
                String id = devices.get(0).id;
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                addMethod(id);

            } catch (Exception e) {

            }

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

    /**
     * The fence id and the device id both go into the URL and the request has no body; the result
     * is handled by addListener.
     */
    private void addMethod(String id) throws JSONException {
        String url = HttpServer.AddDevicesFromFence(fence_id, id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request,
                addListener, false, false);
    }

    private void deleteMethod(String id) {
        try {
            String url = HttpServer.DelDevicesFromFence(fence_id, id);
            // Removal also uses PUT, just with a different URL, and stores the request in the
            // shared field.
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getRequestInstance().add(activity, 0, request,
                    deleteListener, false, false);
        } catch (Exception e) {

        }

    }

    /**
     * Called only after the server confirms an add (201) or a removal (204), so listeners are told
     * again once the change has been saved.
     */
    private void updateHandle() {
        EventFenceCreated eventFenceCreated = new EventFenceCreated();
        EventBus.getDefault().post(eventFenceCreated);
    }
}
