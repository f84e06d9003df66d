/*
 * Lists idle devices that can be added and lets several be picked. initData reads previously
 * chosen devices from the intent, builds the adapter around the arrays list and sends one GET
 * whose JSON array fills that list. When the adapter reports a change through choose, the checked
 * positions are turned into DeviceBeans. The toolbar count is then updated and an
 * EventChooseDevice carrying those beans is posted on EventBus.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventChooseDevice;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamelAdd;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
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
import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener, AdapterAnimalCamelAdd.IChoseDevice {
    private AdapterAnimalCamelAdd adapter;
    private ListView listView;
    private Request<String> request = null;
    /**
     * The adapter holds this same list object, so appending to it and notifying the adapter is
     * enough to show new rows.
     */
    private ArrayList<DeviceBean> arrays = null;
    /**
     * Devices chosen earlier, handed to the adapter. It is null when no extra was passed.
     */
    private ArrayList<DeviceBean> lastDeviceBeans = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_devices_list);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {
        // The right-hand text starts at a count of zero. changeToolbar rewrites the whole bar with
        // a new count.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加设备", "已选 " + 0, null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    private void changeToolbar(int count) {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加设备", "已选 " + count, null, visible, visible, visible, gone);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            lastDeviceBeans = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("ActionRequest-DATA");
            // Only a non-empty earlier selection changes the count. Otherwise the initial zero
            // stays.
            if (lastDeviceBeans != null && lastDeviceBeans.size() > 0)
                changeToolbar(lastDeviceBeans.size());
        }
        arrays = new ArrayList<>();
        adapter = new AdapterAnimalCamelAdd(activity, arrays, this, lastDeviceBeans);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        request();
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

    @Override
    public void rightTextClick() {

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


    }

    private void request() {
        // Users with the user role query the EarIdle endpoint and others the UserDeviceIdle one.
        // Both replies go to httpListener.
        if (CamelApp.mInstance.roleIsUser()) {
            request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        } else {
            request = NoHttp.createStringRequest(HttpServer.UserDeviceIdle(), RequestMethod.GET);
        }
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, httpListener, false, false);
    }

    HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    // need makes the X-Result-Count header be read on the first 200 reply only.
                    if (need) {
                        List<String> contentRangList = response.getHeaders().getValues("X-Result-Count");
                        Integer.parseInt(contentRangList.get(0));
                        need = false;
                    }
                    L.i(jsonSTr);
                    handleData(jsonSTr);
                }
            } else {
                // For a non-200 reply, the body's "message" is shown. The default text is kept when
                // the key is absent or when that call throws.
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

    private void handleData(String content) {
        try {
            // The body must be a top-level JSON array. Anything else throws, and the exception
            // message is toasted.
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                if (deviceBean != null) {
                    // Rows are appended and never replaced, and null beans are skipped. For
                    // example, a reply of three objects where one converts to null adds two rows.
                    arrays.add(deviceBean);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    private boolean need = true;


    /**
     * This list is rebuilt in place on each choose and posted as is. Subscribers therefore hold
     * this same object, which later choices clear and refill.
     */
    private ArrayList<DeviceBean> chooseDevices = new ArrayList<>();

    /**
     * The adapter calls this. Its state map goes from row position to a checked flag, and only
     * true entries are collected, in the map's iteration order rather than list order.
     */
    @Override
    public void choose() {
        chooseDevices.clear();
        HashMap<Integer, Boolean> state = adapter.state;
        for (Iterator<Map.Entry<Integer, Boolean>> iter = state.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            Integer key = entry.getKey();
            Boolean val = entry.getValue();
            if (val) {
                DeviceBean deviceBean = (DeviceBean) adapter.getItem(key);
                chooseDevices.add(deviceBean);
            }
        }
        updateAddUI();
    }

    private void updateAddUI() {
        // The toolbar count shows the current selection size. For example, two checked rows give
        // "已选 2".
        changeToolbar(chooseDevices.size());
        EventChooseDevice eventChooseDevice = new EventChooseDevice();
        eventChooseDevice.datas = chooseDevices;
        EventBus.getDefault().post(eventChooseDevice);
    }
}
