/*
 * Lets the user move one device into a server-side group and create new groups along the way.
 * initData reads the device from the intent and calls getGroupList; its listener hands the JSON
 * array to handleGroupData, which refills the shared groups list and pre-checks a row. A tapped
 * row or a newly created group leads to updateSubmmit, which PUTs the device id to that group, and
 * a 201 reply posts an EventDistribute on the default EventBus. Creating a group runs addSubmmit,
 * then handleRoomAddData stores groupId, and freshList sets isAdd before reloading so the next
 * parse selects and submits the new group.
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
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterDistributeDevice;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.GroupAddDialog;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.StringUtils;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the toolbar callback target and as the list's item click listener.
 */
public class DeviceDistributeActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener {
    public static final String TAG = "[DeviceDistributeActivity.class]";

    private TextView tv_from_name;
    private TextView tv_type;
    private TextView tv_to_name;
    private ListView listView;
    private AdapterDistributeDevice adapter;

    /**
     * Id of the device being moved, sent as the only element of the PUT body's id array.
     */
    private String id;
    /**
     * Backs the adapter directly; it is cleared and refilled in place, and each element's checked
     * flag marks the selected row.
     */
    private ArrayList<GroupBean> groups = new ArrayList<>();
    private DeviceBean deviceBean;
    /**
     * Only assigned, with the mark number as text; nothing in this class reads it back.
     */
    private String name;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_distribute_device);
        setToolBar();
        tv_from_name = (TextView) findViewById(R.id.tv_from_name);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_to_name = (TextView) findViewById(R.id.tv_to_name);
        listView = (ListView) findViewById(R.id.listView);
        // clickListener matches this row's id and opens the group-add dialog.
        findViewById(R.id.ll_input_group).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "设备分组", getString(R.string.group_add), null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // The adapter keeps this same list instance, so later clear and add calls show up after
        // notifyDataSetChanged; assigning a new list to groups would leave the adapter on the old
        // one.
        adapter = new AdapterDistributeDevice(activity, groups);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The extra must be present, because its id is read on the next line.
        deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
        id = deviceBean.id;
        tv_type.setText("设备");
        tv_to_name.setText(getString(R.string.default_value));
        // A mark of 0 or -1 shows the default text; any other value is shown as a number, so mark
        // 3 shows "3".
        if (deviceBean.mark == 0 || deviceBean.mark == -1) {
            tv_from_name.setText(activity.getResources().getString(R.string.default_value));
        } else {
            name = deviceBean.mark + "";
            tv_from_name.setText(name);
        }
        getGroupList();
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

    /**
     * 分组 item 选中
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clearing every flag first keeps a single selection, and it also means the test below
        // always finds false, so every tap, including one on the row already checked, submits the
        // device to that group.
        for (GroupBean bean : groups) {
            bean.checked = false;
        }

        if (groups.get(position).checked) {
            groups.get(position).checked = false;
        } else {
            groups.get(position).checked = true;
            updateSubmmit(groups.get(position));
        }
        // Reads the tapped row through the adapter; it is the same element that was just checked.
        GroupBean groupBean = (GroupBean) parent.getItemAtPosition(position);
        tv_to_name.setText(groupBean.room_name + "");
        adapter.notifyDataSetChanged();
    }

    /**
     * 请求分组信息
     */
    private void getGroupList() {
        String url = HttpServer.GroupList();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // Every request in this class sends the app token in this header; the sort header asks for
        // groups ordered by updated_at.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-sort", "updated_at");
        CallServer.getRequestInstance().add(activity, 0, request, gorupListener, true, true);
    }

    HttpListener<String> gorupListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // Only a non-HEAD response carries a body worth parsing.
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleGroupData(jsonSTr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * 请求分组信息 处理
     */
    private void handleGroupData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            groups.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GroupBean groupBean = new GroupBean();
                String id = jsonObject.getString("id");
                groupBean.id = id;

                String user_id = jsonObject.getString("user_id");
                groupBean.user_id = user_id;

                String room_name = jsonObject.getString("room_name");
                groupBean.room_name = room_name;

                int count = jsonObject.getInt("device_count");
                groupBean.count = count;
                groups.add(groupBean);
            }
            adapter.notifyDataSetChanged();
            // isAdd is true only after freshList, meaning the list was reloaded because a group
            // was just created.
            if (isAdd) {
                // 新建的分组: 选中并提交
                for (GroupBean bean : groups) {
                    bean.checked = false;
                }
                // Starts at 0, so if groupId matches no row the first group is selected and the
                // device submitted there; on an empty list, get(0) throws and the catch swallows
                // it. With duplicate ids, the last match wins.
                int index = 0;
                for (int i = 0; i < groups.size(); i++) {
                    GroupBean bean = groups.get(i);
                    if (bean.id.equals(groupId)) {
                        index = i;
                    }
                    bean.checked = false;
                }
                groups.get(index).checked = true;
                updateSubmmit(groups.get(index));
                tv_to_name.setText(groups.get(index).room_name + "");
                adapter.notifyDataSetChanged();
                isAdd = false;
            } else {
                // 选中设备当前所在分组
                int index = -1;
                for (GroupBean bean : groups) {
                    bean.checked = false;
                }
                for (int i = 0; i < groups.size(); i++) {
                    GroupBean bean = groups.get(i);
                    // Matches on room_name, not id, so two groups with the same name resolve to
                    // the later one, and a null room_name throws into the catch.
                    if (bean.room_name.equals(deviceBean.room_name)) {
                        index = i;
                    }
                    bean.checked = false;
                }
                if (index != -1) {
                    groups.get(index).checked = true;
                    tv_to_name.setText(groups.get(index).room_name + "");
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.ll_input_group: {
                // The confirm callback passes the typed name on to addSubmmit, which validates it.
                GroupAddDialog dialog = GroupAddDialog.createDialog(activity, new GroupAddDialog.IClickListener() {
                    @Override
                    public void clickConfirm(String name) {
                        addSubmmit(name);
                    }
                });
                dialog.showDialog();
                break;
            }
        }
    }

    /**
     * 提交设备分组
     */
    private void updateSubmmit(GroupBean groupBean) {
        try {
            // Guards direct calls only; both callers in this class pass an element taken from
            // groups.
            if (groupBean == null) {
                toastError("请选择分组");
                return;
            }
            // The group id goes in the URL path, and the body becomes {"id":["<device id>"]}.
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
            // Uses request id 1, while the list load and group creation both use 0.
            CallServer.getRequestInstance().add(activity, 1, request, updateListener, true, true);
        } catch (Exception e) {

        }
    }

    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A 200 reply does nothing; only 201 triggers updateHandle.
            if (responseCode == 200) {
            } else if (responseCode == 201) {
                updateHandle();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * 提交设备分组 处理
     */
    private void updateHandle() {
        EventDistribute eventDistribute = new EventDistribute();
        // Posts a new, empty event, so subscribers learn only that a move happened, not which
        // group it went to.
        EventBus.getDefault().post(eventDistribute);
    }

    /**
     * 添加分组 确定
     */
    private void addSubmmit(String name) {
        // An empty name shows a warning and sends no request.
        if (StringUtils.isEmpty(name)) {
            toastWarring("请填写分组名称");
            return;
        }
        String url = HttpServer.Group();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        JsonObject jsonObject = new JsonObject();
        // Builds the body {"room_name": name} with Gson, unlike the org.json bodies built
        // elsewhere.
        jsonObject.addProperty("room_name", name);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(jsonObject.toString());
        // Passes this as the context and false for both flags, where the other two calls pass
        // activity and true.
        CallServer.getRequestInstance().add(this, 0, request, roomAddListener, false, false);
    }

    /**
     * http listener
     */
    HttpListener<String> roomAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleRoomAddData(jsonSTr);
                }
            } else {
                // On any code other than 200, the server's message field is shown if present,
                // otherwise the default failure text.
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "创建失败";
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
     * (添加分组)处理数据
     */
    private void handleRoomAddData(String content) {
        // Reads room_name and device_count only as presence checks; a missing key throws, shows
        // the exception message and skips the reload.
        JSONObject jsonObject = JSON.j().baseparse(content);
        try {
            jsonObject.getString("room_name");
            // Kept in groupId so handleGroupData can find the new row after the reload.
            groupId = jsonObject.getString("id");
            jsonObject.getString("device_count");
            freshList();
        } catch (Exception e) {
            toastError(e.getMessage());
        }
    }

    /**
     * Set by freshList and cleared once handleGroupData has selected the new group, so only one
     * reload uses it.
     */
    private boolean isAdd = false;
    private String groupId;

    /**
     * 添加成功 刷新
     */
    private void freshList() {
        // The flag must be set before the reload starts, or the response would take the branch
        // that preselects the device's current group instead.
        isAdd = true;
        getGroupList();
    }
}
