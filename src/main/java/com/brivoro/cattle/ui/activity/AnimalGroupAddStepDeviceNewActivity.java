/*
 * Shows a list of devices for one group and binds or unbinds each device on the server as the user
 * ticks it. Loading runs in two steps: requestChoose fetches the group's current devices into
 * lastDeviceBeans, and then requestIdleDevices fills the adapter's list with those devices plus
 * the idle ones. Each tick in the adapter calls choose(). That method rebuilds the selection and
 * compares it with the tempDevices snapshot, then sends one PUT to add or remove a single device.
 * Selection changes and successful add or delete replies are posted on EventBus, so other screens
 * can refresh the group.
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
 * The adapter reports selection changes through IChoseDevice.choose; the item-click handler
 * registered on the list has an empty body.
 */
public class AnimalGroupAddStepDeviceNewActivity extends BaseActivity implements
        ToolBarClick,AdapterView.OnItemClickListener, AdapterAnimalCamelAdd.IChoseDevice {

    /**
     * Intent extra key for the EventGroupUpdate that opens this screen; initData casts its object
     * to GroupBean without checks, so the extra must be present and hold a GroupBean.
     */
    public static final String DATA = "ROOM-DATA";

    /**
     * Only the presence of this extra is checked, never its value; when present, back navigation
     * goes to AnimalGroupUpdateStepActivity instead of just finishing.
     */
    public static final String ISADD_TYPE = "add_type";

    public static final String UPDATE = "DATA-UPDATE";

    private ListView listView;


    private String id;// 圈id--料仓id

    private String name;// 圈名称--料仓名称



    private Request<String> request = null;

    private boolean add_type = false;// 默认不是从AnimalGroupUpdateStepActivity跳转过来的

    private boolean update = false;


    /**
     * List given to the adapter as its data: the group's bound devices plus the idle devices
     * parsed from the idle-device reply.
     */
    private ArrayList<DeviceBean> devices = null;

    /**
     * Devices already in the group, as parsed from the requestChoose reply; also passed to the
     * adapter, and whether it is empty decides if the first selection is sent to the server.
     */
    private ArrayList<DeviceBean> lastDeviceBeans = null;

    private boolean isFirstChoose = true;// 是否是第一次选择--如果是第一次选择直接记录，否则加入处理

    /**
     * Event that opened this screen; updateHandle copies its index into every update event it
     * posts.
     */
    private EventGroupUpdate eventGroupUpdate;

    private GroupBean groupBean;

    private AdapterAnimalCamelAdd adapter;

    /**
     * Filled only by handleBindDataDevices.
     */
    private ArrayList<DeviceBean> bindDevices = new ArrayList<>();

    private boolean need = true;

    @Override
    protected void initView( Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_add0);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
    }
    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加生物", "",
                null,
                visible, visible, visible, gone);
        setToolbarClick(this);

    }
   @SuppressWarnings("unchecked")
    @Override
    protected void initData() {
         update = true;
        // The group must be read before getDevices runs, because requestChoose builds its URL from
        // groupBean.id.
        eventGroupUpdate = (EventGroupUpdate) getIntent().getSerializableExtra(DATA);
        groupBean = (GroupBean) eventGroupUpdate.object;
        name = groupBean.room_name;
        id = groupBean.id;
         if(getIntent().hasExtra(ISADD_TYPE)) {
             add_type = true;
             isBackFinish = false;
         }
        getDevices();
    }


    /**
     * Creates new empty lists and a new adapter over them, so earlier contents are dropped, then
     * starts the two-step load with requestChoose.
     */
    private void getDevices(){
        lastDeviceBeans = new ArrayList<>();
        devices = new ArrayList<>();
        adapter = new AdapterAnimalCamelAdd(activity, devices, this, lastDeviceBeans);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        requestChoose();

    }



    @Override
    protected void clickListener(View v) {
        switch (v.getId())
        {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Toolbar back arrow: returns to the edit screen when opened with ISADD_TYPE, otherwise closes
     * this screen.
     */
    @Override
    public void leftImgClick() {
        if(add_type)
            goEditActivity();
        else
            finish();

    }

    /**
     * Reopens AnimalGroupUpdateStepActivity with the same groupBean and an is_id flag of true,
     * slides out to the right and finishes this screen.
     */
    private void goEditActivity(){
        Intent intent = new Intent(activity, AnimalGroupUpdateStepActivity.class);
        intent.putExtra("[AnimalGroupUpdateStepActivity.calss]", groupBean);
        intent.putExtra("[is_id]", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        if(add_type)
            goEditActivity();
        else
            finish();
    }

    @Override
    public void rightImgClick() {


    }

    @Override
    public void rightTextClick() {

    }

    /**
     * Fetches the group's devices into bindDevices through httpListenerBindDevices, using the same
     * token header as the other requests.
     */
    private void requestBindDevices() {
        request = NoHttp.createStringRequest(HttpServer.DevicesByGroup(groupBean.id), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        CallServer.getRequestInstance().add(this, 0, request, httpListenerBindDevices, false, false);
    }
    HttpListener<String> httpListenerBindDevices = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())
                    return;
                String jsonSTr = response.get();
                if (need) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    int i = Integer.parseInt(counts.get(0));
                    need = false;
                }
                L.i(jsonSTr);
                handleBindDataDevices(jsonSTr);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Null results from JSONUtils are skipped; a parse error ends the loop silently and keeps the
     * entries already added to bindDevices.
     */
    private void handleBindDataDevices(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null)
                    bindDevices.add(deviceBean);
            }

        } catch (Exception e) {

        }

    }

    /**
     * Second load step, started from the group request's listener. The loop copies the group's
     * devices into devices right after the request is queued, and the idle devices are appended
     * when handleDataDevices handles the reply.
     */
    private void requestIdleDevices() {

        request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        CallServer.getRequestInstance().add(this, 0, request, httpListenerDevices, false, false);
        for(int i = 0;i<lastDeviceBeans.size();i++)
        {
            devices.add(lastDeviceBeans.get(i));
        }

    }

    HttpListener<String> httpListenerDevices = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())
                    return;
                String jsonSTr = response.get();
                if (need) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    int i = Integer.parseInt(counts.get(0));
                    need = false;
                }
                L.i(jsonSTr);
                handleDataDevices(jsonSTr);
            } else {
                // The "获取失败" default is kept when the body has no message key.
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "获取失败";
                try {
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

    /**
     * Appends each parsed idle device to the adapter's list and refreshes it; a parse error shows
     * its message as a toast and skips the refresh.
     */
    private void handleDataDevices(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null)
                    devices.add(deviceBean);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * Selection rebuilt from the adapter state on every choose call.
     */
    private ArrayList<DeviceBean> chooseDevices = new ArrayList<>();
    /**
     * Snapshot of the selection as last sent to the server; dealRequest compares the current
     * selection against it.
     */
    private ArrayList<DeviceBean> tempDevices = new ArrayList<>();

    /**
     * Called by the adapter whenever a tick changes. It rebuilds chooseDevices and posts the
     * count, then either records the first snapshot or passes the change to dealRequest.
     */
    @Override
    public void choose() {
        chooseDevices.clear();
        HashMap<Integer, Boolean> state = adapter.state;
        // The adapter's state map is keyed by list position; only entries set to true are
        // collected, in HashMap iteration order, which need not follow list order.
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
        eventChoosed(chooseDevices.size());// 发送参与绑定的生物数量
        if (isFirstChoose) {
            // 说明是第一次选择-
            tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();// 克隆当前对象
            isFirstChoose = false;
            // With no devices bound yet, the first selection is sent as an add; when the group
            // already had devices, the first call only records the snapshot.
            if(lastDeviceBeans.size() == 0)
             {
                 try {
                     // An empty selection throws IndexOutOfBoundsException here; the empty catch
                     // swallows it, so nothing is sent.
                     addMethod(chooseDevices.get(0).id);// 绑定第一个
                 } catch (Exception e) {
                 }
             }
        } else {
           dealRequest();
        }

    }

    /**
     * 发送已选设备数量
     *
     * @param count 已选设备个数
     */
    private void eventChoosed(int count) {
        EventGroupDevice event = new EventGroupDevice();
        event.count = count;
        EventBus.getDefault().post(event);
        // Every selection change also posts an update event, before any server reply.
        updateHandle();
    }

    /**
     * 处理网络请求
     */
    private synchronized void dealRequest() {
        // Example: snapshot [A, B] and selection [A] gives a removal list of [B], so B's id is
        // deleted; snapshot [A] and selection [A, C] gives an added list of [C], so C's id is
        // added.
        ArrayList<DeviceBean> devices = (ArrayList<DeviceBean>) tempDevices.clone();
        // Removal: take the snapshot copy minus every selected device; the first device left is
        // the one unticked.
        if (tempDevices.size() > chooseDevices.size()) {// 说明有设备被移除
            for (DeviceBean device : chooseDevices) {
                devices.remove(device);
            }

            try {
                String id = devices.get(0).id;
                // The snapshot is replaced before the request goes out, so a failed delete is not
                // retried on the next change.
                tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
                deleteMethod(id);
            } catch (Exception e) {
            }
        }
        ArrayList<DeviceBean> devices1 = (ArrayList<DeviceBean>) chooseDevices.clone();
        // After a removal the snapshot equals the selection and this branch is skipped, so each
        // call sends at most one request.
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
     * First load step: asks for the group's devices, sorted newest first by updated_at and then
     * timestamp.
     */
    private void requestChoose() {
        String url = HttpServer.DevicesByGroup(groupBean.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListenerChoose, false, false);
    }

    HttpListener<String> httpListenerChoose = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    int i = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleDataChoose(jsonStr);
                }
            }
            // Runs after any 200 or HEAD reply and whatever the parse result, so the idle list is
            // always requested once the group request returns.
            requestIdleDevices();

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failed group request still moves on to the idle devices, leaving lastDeviceBeans
            // empty.
            requestIdleDevices();
        }
    };

    /**
     * Null results from JSONUtils are skipped; a parse error is swallowed, leaving any devices
     * already added, and skips the refresh.
     */
    private void handleDataChoose(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null)
                    lastDeviceBeans.add(deviceBean);
            }
            adapter.notifyDataSetChanged();

            jsonArray.length();
        } catch (Exception e) {

        }
    }


    /**
     * Sends a PUT to the group's removal URL with a body such as {"id":["D1"]}; it stores the
     * request in the shared field, and any exception while building it is swallowed, so nothing is
     * sent.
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
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, false,
                    false);
        } catch (Exception e) {

        }

    }

    HttpListener<String> deleteListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 204 reply counts as a successful removal and triggers the update event. An
            // error code or a failure shows 删除失败.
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
     * Builds the same {"id":[id]} body as deleteMethod but sends it to the group's distribute URL.
     * It uses a local request, and a JSONException goes to the caller, whose catch is empty.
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
        CallServer.getRequestInstance().add(activity, 0, request, addListener, false,
                false);

    }

    HttpListener<String> addListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {

            int responeCode = response.getHeaders().getResponseCode();
            // A 200 reply posts nothing; only 201 triggers the update event. Any other code shows
            // 添加失败.
            if (responeCode == 200) {
            } else if (responeCode == 201) {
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
     * 处理列表以外其他界面的更新(增加设备等)
     */
    private void updateHandle() {
        // Carries the opening event's index and the same groupBean with type UPDATE; it is posted
        // on each selection change and after a 201 add or a 204 delete reply.
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = eventGroupUpdate.index;
        eventUpdate.object = groupBean;
        eventUpdate.type = "UPDATE";
        EventBus.getDefault().post(eventUpdate);
    }

}
