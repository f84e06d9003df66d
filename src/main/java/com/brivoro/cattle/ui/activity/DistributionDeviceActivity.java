/*
 * Lets the user assign one device to a group, in one of two modes chosen by the intent. Without
 * the MULTI extra, the intent carries a DeviceBean and the group list is fetched. With it, the
 * intent carries a GroupBean and a device list is fetched from HttpServer.EarIdle(). The fetched
 * list fills a field that the rl_pop_down popup shows, and the popup's pick comes back through
 * onClick into groupBean or deviceBean. Submit then sends a PUT with the device id to the group's
 * distribute URL, and a 201 reply posts an EventDistribute and closes the screen.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.IClickListener;
import com.brivoro.cattle.ui.widgets.dialog.PopuDeviceListView;
import com.brivoro.cattle.ui.widgets.dialog.PopuGroupListView;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributionDeviceActivity extends BaseActivity implements ToolBarClick, IClickListener {
    /**
     * Label of the intent item, shown in the "from" field for a device or the "to" field for a
     * group.
     */
    private String name;
    /**
     * Id of the intent item. updateSubmmit sends it only in single-device mode, where it is the
     * device id.
     */
    private String id;
    private DeviceBean deviceBean;
    private GroupBean groupBean;
    /**
     * Each fetch and the submit build a new request here, overwriting the previous one.
     */
    private Request<String> request = null;
    /**
     * Filled by handleGroupData and handed to the group popup. It is appended to and never
     * cleared.
     */
    private ArrayList<GroupBean> groups = new ArrayList<>();
    /**
     * Filled by handleDeviceData and handed to the device popup in MULTI mode.
     */
    private ArrayList<DeviceBean> devices = new ArrayList<>();

    private PopuGroupListView popuGroupListView;
    private RelativeLayout rl_popup;
    private TextView tv_from_name, tv_to_name, tv_type, tv_list_type;
    private boolean multi = false;
    /**
     * Intent extra key. Only its presence is checked; its value is never read.
     */
    public static final String MULTI = "EAR-MULTI";
    private boolean isReady = false;
    /**
     * Cleared after the first successful device reply, so the X-Result-Count header is read only
     * once.
     */
    private boolean isFirstCount = true;

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Both clickable views register this activity, and their taps reach clickListener, which
        // tells them apart by view id.
        setContentView(R.layout.activity_device_distribute);
        setToolBar();
        findViewById(R.id.rl_pop_down).setOnClickListener(this);
        rl_popup = (RelativeLayout) findViewById(R.id.rl_popup);
        tv_from_name = (TextView) findViewById(R.id.tv_from_name);
        tv_to_name = (TextView) findViewById(R.id.tv_to_name);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_list_type = (TextView) findViewById(R.id.tv_list_type);
        findViewById(R.id.btn_submmit).setOnClickListener(this);
    }


    @Override
    protected void initToolBar() {
        // Only the left back arrow has an action, in leftImgClick; the other toolbar callbacks are
        // empty.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "设备分组", getString(R.string.group_add),
                null, visible, visible, invisible,
                gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Both modes read "ActionRequest-DATA" but cast it to different types. The caller must
        // send a GroupBean with MULTI and a DeviceBean without it, or the cast throws. A null
        // room_name or mark shows as the text "null" because of the + "".
        if (getIntent().hasExtra(MULTI)) {
            multi = true;
            // Because groupBean is set here, the group check in updateSubmmit already passes in
            // this mode; the device comes from the popup.
            groupBean = (GroupBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            name = groupBean.room_name + "";
            id = groupBean.id;
            tv_type.setText("设备");
            tv_from_name.setText(getString(R.string.default_value));
            tv_to_name.setText(name);
            tv_list_type.setText("选择未分配设备");
            // The fetch is asynchronous, so a popup opened before the reply arrives lists nothing.
            getDeviceList();
        } else {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            name = deviceBean.mark + "";
            id = deviceBean.id;
            tv_type.setText("设备");
            tv_from_name.setText(name);
            tv_to_name.setText(getString(R.string.default_value));
            tv_list_type.setText("选择分组");
            getGroupList();
        }


    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_pop_down:
                if (multi) {
                    // A new popup is built on every tap from devices as it is now, so it shows only
                    // what has loaded so far.
                    new PopuDeviceListView(activity, rl_popup, this, devices).show();
                } else {
                    // The group popup is also rebuilt on each tap from groups as loaded so far.
                    popuGroupListView = new PopuGroupListView(activity, rl_popup, this, groups);
                    popuGroupListView.show();
                }

                break;
            case R.id.btn_submmit:
                // Any exception from updateSubmmit, JSONException included, is swallowed, so the
                // tap then has no visible effect.
                try {
                    updateSubmmit();
                } catch (Exception e) {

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
    }

    @Override
    public void onClick(Object object) {
        // In MULTI mode the pick is the device, and the target stays the group passed in the
        // intent.
        if (!multi) {
            // The cast must match the mode: the group popup returns GroupBean and the device popup
            // returns DeviceBean.
            groupBean = (GroupBean) object;
            tv_to_name.setText(groupBean.room_name + "");
        } else {
            deviceBean = (DeviceBean) object;
            tv_from_name.setText(deviceBean.mark + "");
        }
    }

    /**
     * A 201 finishes the distribution through updateHandle. A 200 returns without acting, so the
     * screen stays open. Any other code has its body passed to baseparse.
     */
    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 响应码
            if (responseCode == 200) {
                return;
            } else if (responseCode == 201) {
                updateHandle();
            } else {
                String jsonSTr = response.get();
                JSON.j().baseparse(jsonSTr);
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();// 响应码
        }
    };

    /**
     * Sends a PUT to the chosen group's distribute URL with the ids wrapped as {"id":[...]}. For
     * device id "d1" the body is {"id":["d1"]}. With no group, or in MULTI mode no device, picked
     * it only shows a toast and sends nothing.
     */
    private void updateSubmmit() throws JSONException {
        if (groupBean == null) {
            toastError("请选择分组");
            return;
        }
        if (multi && deviceBean == null) {
            toastError("请选择设备");
            return;
        }
        String url = HttpServer.EarDistribute(groupBean.id);
        // The chosen group's id goes into the URL, and the device ids go in the JSON body.
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(multi ? deviceBean.id : id);
        JSONArray jsonArray = new JSONArray(ids);

        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();

        // Every request in this screen carries the app token under this header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        // what 1 tags the submit, and the list fetches use 0; the listeners here don't branch on
        // it.
        CallServer.getRequestInstance().add(activity, 1, request, updateListener, true, true);
    }

    /**
     * Posts an empty EventDistribute on the default EventBus for any subscriber, then closes this
     * screen.
     */
    private void updateHandle() {
        EventDistribute eventDistribute = new EventDistribute();
        EventBus.getDefault().post(eventDistribute);
        finish();
    }


    // ----------group get ----------//

    //请求数据
    private void getGroupList() {
        request = NoHttp.createStringRequest(HttpServer.GroupList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-sort", "-updated_at");
        CallServer.getRequestInstance().add(activity, 0, request, gorupListener, true, true);

    }

    //结果返回
    HttpListener<String> gorupListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode(); // 响应码
            // Replies that are not 200, and HEAD replies, are dropped, leaving groups unchanged.
            if (responseCode != 200) {
                return;
            }
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            String jsonSTr = response.get();
            L.i(jsonSTr);
            handleGroupData(jsonSTr);

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Parses a JSON array of group objects. id, user_id, room_name and device_count are all
     * required: getString or getInt throws on a missing key, and the catch ends the loop. Example:
     * with three groups where the second lacks device_count, only the first is added.
     */
    private void handleGroupData(String content) {
        try {
            final JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                GroupBean groupBean = new GroupBean();
                groupBean.id = jsonObject.getString("id");
                groupBean.user_id = jsonObject.getString("user_id");
                groupBean.room_name = jsonObject.getString("room_name");
                groupBean.count = jsonObject.getInt("device_count");
                groups.add(groupBean);
            }
            isReady = true;
        } catch (Exception e) {
        }
    }

    // ----------device get ----------//
    private void getDeviceList() {
        request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, deviceListener, true, true);

    }

    //结果返回
    HttpListener<String> deviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode(); // 响应码
            if (responseCode != 200) {
                return;
            }
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            String jsonSTr = response.get();
            // An exception while reading the count header ends this reply before handleDeviceData
            // runs, and the flag stays set.
            if (isFirstCount) {
                List<String> countHeads = response.getHeaders().getValues("X-Result-Count");
                Integer.parseInt(countHeads.get(0));

                isFirstCount = false;
            }
            L.i(jsonSTr);
            handleDeviceData(jsonSTr);

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Entries for which JSONUtils.getAnimalDevice returns null are skipped. A parse error keeps
     * the devices added before it.
     */
    private void handleDeviceData(String content) {
        try {
            final JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null) {
                    devices.add(deviceBean);
                }
            }
            isReady = true;
        } catch (Exception e) {
        }
    }
}
