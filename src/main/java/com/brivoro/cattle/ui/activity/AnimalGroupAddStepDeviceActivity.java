/*
 * Lets the user choose which idle devices belong to an existing animal group, sending each change
 * to the server as it happens. On start it reads the group from the intent and sends two GET
 * requests. One fills lastDeviceBeans with devices already in the group, and the other fills
 * devices with idle ones. Both lists feed a single adapter. When the adapter reports a selection
 * change through choose(), the checked positions are rebuilt into chooseDevices and compared with
 * the tempDevices snapshot, and at most one add or delete PUT is sent. Selection changes, 201 adds
 * and 204 deletes all post an EventGroupUpdate carrying this group on EventBus.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventGroupDevice;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamelAdd;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.bean.GroupBean;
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

/**
 * The adapter calls back through IChoseDevice.choose, and ToolBarClick routes the back arrow and
 * the 完成 text to leftImgClick and rightTextClick.
 */
public class AnimalGroupAddStepDeviceActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener, AdapterAnimalCamelAdd.IChoseDevice {
    private ListView listView;

    /**
     * Holds the latest list or delete request. requestChoose, requestDevices and deleteMethod each
     * overwrite it, while addMethod builds its own local request.
     */
    private Request<String> request = null;

    /**
     * Set when the intent carries ISADD_TYPE; the back arrow then opens the group edit screen
     * instead of only closing this one.
     */
    private boolean add_type = false;
    private boolean update = false;
    /**
     * These are the two sides of the count label. chooseDevice starts as the group's existing
     * device count and then follows the current selection size. allDevice is the number of idle
     * devices parsed.
     */
    private int chooseDevice = 0;
    public int allDevice = 0;

    private String name, id;

    private EventGroupUpdate eventGroupUpdate;
    private GroupBean groupBean;
    /**
     * DATA is the intent key for the EventGroupUpdate whose object is the GroupBean being edited.
     */
    public static final String DATA = "ROOM-DATA", UPDATE = "DATA-UPDATE";

    private AdapterAnimalCamelAdd adapter;
    private ArrayList<DeviceBean> devices = null;
    /**
     * Devices already in the group, filled by handleDataChoose. If it is still empty on the first
     * selection, that selection's first device is added to the group at once.
     */
    private ArrayList<DeviceBean> lastDeviceBeans = null;

    /**
     * True until the first choose call, which records a snapshot instead of comparing against one.
     */
    private boolean isFirstChoose = true;

    public static final String ISADD_TYPE = "add_type";

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_add0_new);
        setToolBar();

        listView = (ListView) findViewById(R.id.listView);
        // getDevices later sets the adapter on listView, so these lookups must happen before
        // initData runs.
        tv_choose_count = (TextView) findViewById(R.id.tv_choose_count);
    }

    private TextView tv_choose_count;

    private void setChooseDeviceCount() {
        // For example, 2 chosen out of 5 idle devices shows 2/5.
        String tips = chooseDevice + "/" + allDevice;
        tv_choose_count.setText(tips);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "添加生物", "完成", null, gone, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        update = true;
        // Without the DATA extra, eventGroupUpdate is null and the next line throws, so callers
        // must always pass it.
        eventGroupUpdate = (EventGroupUpdate) getIntent().getSerializableExtra(DATA);
        groupBean = (GroupBean) eventGroupUpdate.object;

        name = groupBean.room_name;
        id = groupBean.id;

        if (getIntent().hasExtra(ISADD_TYPE)) {
            add_type = true;
            isBackFinish = false;
        }
        getDevices();
    }

    private void getDevices() {
        // Both lists are created empty before the adapter is built from them. The response
        // handlers then add to these same list objects and call notifyDataSetChanged.
        lastDeviceBeans = new ArrayList<>();
        devices = new ArrayList<>();
        adapter = new AdapterAnimalCamelAdd(activity, devices, this, lastDeviceBeans);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        requestChoose();
        requestDevices();
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void leftImgClick() {
        if (add_type) {
            goEditActivity();
        } else {
            finish();
        }
    }

    private void goEditActivity() {
        Intent intent = new Intent(activity, AnimalGroupUpdateStepActivity.class);
        // The edit screen receives the same GroupBean plus an is_id flag, and finish removes this
        // screen after launching it.
        intent.putExtra("[AnimalGroupUpdateStepActivity.calss]", groupBean);
        intent.putExtra("[is_id]", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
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
        // 完成 only closes the screen, because each add or delete was already sent when the
        // selection changed.
        finish();
    }

    HttpListener<String> httpListenerDevices = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply to a non-HEAD request is parsed. Any other code shows the server's
            // message, or 获取失败 when it gives none.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    // The X-Result-Count header is read only on the first successful response,
                    // guarded by need.
                    if (need) {
                        List<String> counts = response.getHeaders().getValues("X-Result-Count");
                        Integer.parseInt(counts.get(0));
                        need = false;
                    }
                    L.i(jsonSTr);
                    handleDataDevices(jsonSTr);
                }
            } else {
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "获取失败";
                try {
                    // optString falls back to the default text when there is no "message" key.
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                }
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };
    private boolean need = true;

    // 请求空闲设备列表
    private void requestDevices() {
        request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        // Every request in this activity sends the session token in X-Druid-Authentication.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, httpListenerDevices, false, false);
    }

    /**
     * Parses a JSON array of idle devices and skips entries that getAnimalDevice returns as null,
     * then sets allDevice to the list size. A malformed body shows the exception message as a
     * toast, and devices keeps the entries added before the error.
     */
    private void handleDataDevices(String str) {
        try {
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                if (deviceBean != null) devices.add(deviceBean);
            }
            allDevice = devices.size();
            setChooseDeviceCount();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }


    @Override
    public void choose() {
        // Rebuilds the selection from scratch on each callback. adapter.state maps list positions
        // to a checked flag, so positions mapped to false are ignored.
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
        // Posts the new count and a group update before any server request is sent.
        eventChoosed(chooseDevices.size());

        // The first call only records the snapshot, plus an add for the first chosen device when
        // the group had no devices. If nothing is chosen, get(0) throws and the catch skips the
        // request.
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
        // Replaces the initial group count set by handleDataChoose with the live selection size.
        chooseDevice = chooseDevices.size();
        setChooseDeviceCount();
    }

    private void eventChoosed(int count) {
        EventGroupDevice event = new EventGroupDevice();
        event.count = count;
        EventBus.getDefault().post(event);
        updateHandle();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    // 请求组内已有的生物设备
    private void requestChoose() {
        String url = HttpServer.DevicesByGroup(groupBean.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerChoose, false, false);
    }
    private ArrayList<DeviceBean> chooseDevices = new ArrayList<>();
    /**
     * Snapshot of the selection the server was last told about. dealRequest compares against it
     * and replaces it with a clone of chooseDevices before sending.
     */
    private ArrayList<DeviceBean> tempDevices = new ArrayList<>();
    // 组内已有生物设备的回调
    private HttpListener<String> httpListenerChoose = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleDataChoose(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };


    /**
     * Fills lastDeviceBeans from the group's device array. Parse errors are swallowed, and the
     * list keeps the entries added before the error.
     */
    private void handleDataChoose(String str) {
        try {
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                if (deviceBean != null) lastDeviceBeans.add(deviceBean);
            }
            // This sets the count from the devices already in the group and refreshes the label.
            chooseDevice = lastDeviceBeans.size();
            setChooseDeviceCount();
            adapter.notifyDataSetChanged();
            jsonArray.length();
        } catch (Exception e) {
        }
    }

    // 对比上次选择：少了则删除该设备，多了则添加该设备
    private synchronized void dealRequest() {

        // Removal case: with snapshot [A,B,C] and selection [A,C], removing each chosen entry from
        // a copy leaves [B]. List.remove matches by equals. B is deleted and the snapshot becomes
        // [A,C].
        ArrayList<DeviceBean> devices = (ArrayList<DeviceBean>) tempDevices.clone();
        if (tempDevices.size() > chooseDevices.size()) {
            for (DeviceBean device : chooseDevices) {
                devices.remove(device);
            }
            try {
                // If no entry is left, get(0) throws, the catch skips the delete, and the snapshot
                // stays unchanged.
                String id = devices.get(0).id;
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                deleteMethod(id);
            } catch (Exception e) {
            }
        }

        // After a delete above, the snapshot equals the selection, so the sizes match and this add
        // branch is skipped. Addition case: with snapshot [A,B,C] and selection [A,B,C,D], [D] is
        // left and added. Equal sizes send nothing.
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

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 204 refreshes listeners. Other codes and failures leave the local snapshot
            // already moved past the deleted device, and an error code or a failure shows 删除失败.
            if (response.getHeaders().getResponseCode() == 204) {
                updateHandle();
            } else if (response.getHeaders().getResponseCode() >= 400) {
                toastError("删除失败");
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("删除失败");
        }
    };

    /**
     * Sends a PUT to the group's remove endpoint with a body such as {"id":["d7"]} for id d7. A
     * JSON error drops the request silently.
     */
    private void deleteMethod(String id) {
        try {
            String url = HttpServer.DelDevicesFromRoom(groupBean.id);
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(id);
            JSONArray jsonArray = new JSONArray(ids);
            JSONObject jsonObjectAll = new JSONObject();
            jsonObjectAll.put("id", jsonArray);
            String data = jsonObjectAll.toString();
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, false, false);
        } catch (Exception e) {
        }
    }

    HttpListener<String> addListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 posts an update. A 200 reply is left alone; any other code shows 添加失败.
            if (responseCode == 200) {
                // 200 不做处理
            } else if (responseCode == 201) {
                updateHandle();
            } else {
                toastError("添加失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("添加失败");
        }
    };

    /**
     * Uses the same body shape as deleteMethod but goes to the distribute endpoint. The
     * JSONException is passed to the caller, and both choose and dealRequest catch and ignore it.
     */
    private void addMethod(String id) throws JSONException {
        String url = HttpServer.EarDistribute(groupBean.id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(id);
        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        CallServer.getRequestInstance().add(activity, 0, request, addListener, false, false);
    }


    /**
     * Builds a new EventGroupUpdate that keeps the incoming event's index and this group, marks it
     * with type UPDATE, and posts it on the default EventBus.
     */
    private void updateHandle() {
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = eventGroupUpdate.index;
        eventUpdate.object = groupBean;
        eventUpdate.type = "UPDATE";
        EventBus.getDefault().post(eventUpdate);
    }

}
