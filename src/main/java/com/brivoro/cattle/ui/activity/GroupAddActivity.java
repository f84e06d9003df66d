/*
 * Shows a paged, pull-to-refresh list of devices loaded from HttpServer.EarIdle() and, when the
 * toolbar confirm text is tapped, assigns the checked devices to a group. With the ADDDEVICE extra
 * the target is the existing groupBean; otherwise a new group is first created from the typed
 * name. List loading runs through request(), httpListener and handleData, with listRequest marking
 * the newest list request and startOffset counting loaded pages. Submission chains addSubmmit,
 * roomAddListener, handleRoomAddData, updateSubmmit and updateListener, and ends in updateHandle,
 * which posts an EventGroupUpdate and closes the screen.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamelAdd;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
 * Group Add/Edit
 */
public class GroupAddActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener {

    private RelativeLayout rl_edit;
    private EditText et_group;
    private PullToRefreshListView listView;

    private AdapterAnimalCamelAdd adapter;
    /**
     * Reused for list, create and distribute requests alike, so only listRequest reliably
     * identifies the latest list load.
     */
    private Request<String> request = null;
    private ArrayList<DeviceBean> arrays = null;
    /**
     * Page size sent as the x-result-limit header.
     */
    private static final int limit = 10;
    /**
     * Counts pages loaded, not items; request() multiplies it by 10, so after two pages the offset
     * header is 20.
     */
    private int startOffset = 0;
    /**
     * Set false after the first successful list response, so the X-Result-Count header is read
     * only once per activity.
     */
    private boolean need = true;
    /**
     * Blocks loadMore while a list request is in flight; it is cleared only by responses that
     * match listRequest.
     */
    private boolean loading = false;
    private Request<String> listRequest = null;

    /**
     * True when started with ADDDEVICE; confirm then assigns devices to groupBean's id instead of
     * creating a group.
     */
    private boolean addType = false;
    private GroupBean groupBean;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_add);
        setToolBar();
        rl_edit = (RelativeLayout) findViewById(R.id.rl_edit);
        et_group = (EditText) findViewById(R.id.et_group);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH enables the pull-down and pull-up gestures that onRefreshListener maps to
        // updateData and loadMore.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
    }

    @Override
    protected void initToolBar() {
    }

    @Override
    protected void initData() {
        arrays = new ArrayList<>();
        // The adapter shares the arrays list, so handleData edits that list in place and then
        // notifies the adapter.
        adapter = new AdapterAnimalCamelAdd(activity, arrays, null, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(onRefreshListener);
        updateData();

        // In add-device mode the name row is hidden because no group is created; the target group
        // comes from the "ActionRequest-DATA" extra.
        if (getIntent().hasExtra(ADDDEVICE)) {
            addType = true;
            groupBean = (GroupBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            rl_edit.setVisibility(View.GONE);
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "添加生物", "确认", null,
                    visible, visible, visible, gone);
        } else {
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), getString(R.string.group_manager), "确认", null,
                    visible, visible, visible, gone);
        }
        setToolbarClick(this);
    }

    // Pull down refreshes from the start, pull up loads the next page
    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            updateData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadMore();
        }
    };

    /**
     * Loads more items when the list is scrolled to its bottom
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int lastItem = firstVisibleItem + visibleItemCount;
            // Fires only with at least 4 rows and the last row visible, e.g. first 6 + visible 4
            // == total 10; the bottom check then requires that row to be fully shown.
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                if (listView.getBottom() == lastItemView.getBottom()) {
                    loadMore();
                }
            }
        }
    }

    /**
     * Resetting to page 0 makes handleData clear the list before adding, and unlike loadMore this
     * runs even while loading, replacing listRequest.
     */
    public void updateData() {
        startOffset = 0;
        request();
    }

    public void loadMore() {
        // Without this guard, repeated onScroll callbacks at the bottom would request the same
        // page several times.
        if (loading)
            return;
        request();
    }

    private void request() {
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-limit", String.valueOf(limit));
        // Item offset is the page count times 10, matching the limit of 10.
        request.setHeader("x-result-offset", "" + startOffset * 10);
        request.setHeader("x-result-sort", "-updated_at");
        // Remembered so the listener can drop responses from superseded list requests.
        listRequest = request;
        loading = true;
        CallServer.getRequestInstance().add(this, 0, request, httpListener, false, false);
    }

    HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            // Identity comparison; a stale response leaves loading and the refresh indicator
            // untouched.
            if (response.request() != listRequest)
                return;
            loading = false;
            if (response.getHeaders().getResponseCode() == 200) {
                // HEAD responses carry no body, so there is nothing to parse.
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    if (need) {
                        List<String> counts = response.getHeaders().getValues("X-Result-Count");
                        Integer.parseInt(counts.get(0));
                        need = false;
                    }
                    L.i(jsonSTr);
                    handleData(jsonSTr);
                }
            } else {
                String jsonSTr = response.get();
                // For a non-200 code, the server's "message" field is shown if present, else the
                // default text.
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "获取失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                }
                toastError(msg);
            }
            // Stops the pull indicator for both the 200 path and the error path.
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            if (response.request() != listRequest)
                return;
            loading = false;
            listView.onRefreshComplete();
        }
    };

    private void handleData(String content) {
        // Page 0 replaces the list contents; later pages append.
        if (startOffset == 0)
            arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Entries that JSONUtils.getAnimalDevice maps to null are skipped.
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null)
                    arrays.add(deviceBean);
            }
            adapter.notifyDataSetChanged();
            // The page count advances only after a successful parse, so a page that fails to parse
            // is requested again on the next load.
            startOffset++;
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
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
        // Add-device mode goes straight to distribution for the existing group; otherwise a group
        // is created first and distribution follows its response.
        if (addType) {
            try {
                updateSubmmit(groupBean.id);
            } catch (JSONException e) {
            }
        } else {
            addSubmmit();
        }
    }

    /**
     * Creates a new group with the entered name
     */
    private void addSubmmit() {
        String name = et_group.getText().toString();
        if (StringUtils.isEmpty(name)) {
            toastWarring("请填写分组名称");
        } else {
            // POSTs {"room_name": name}; roomAddListener receives the created group and chains
            // into distribution.
            request = NoHttp.createStringRequest(HttpServer.Group(), RequestMethod.POST);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("room_name", name);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(jsonObject.toString());
            CallServer.getRequestInstance().add(this, 0, request, roomAddListener, false, false);
        }
    }

    HttpListener<String> roomAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleRoomAddData(jsonSTr);
                }
            } else {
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

    private void handleRoomAddData(String content) {
        JSONObject jsonObject = JSON.j().baseparse(content);
        try {
            // The room_name and count reads only check that the keys exist: getString throws when
            // a key is missing, which shows the error and skips distribution.
            jsonObject.getString("room_name");
            String id = jsonObject.getString("id");
            jsonObject.getString("count");
            updateSubmmit(id);
        } catch (Exception e) {
            toastError(e.getMessage());
        }
    }

    /**
     * Distribute
     */
    private void updateSubmmit(String id) throws JSONException {
        // adapter.state maps list position to a checked flag; only true entries contribute the
        // device id at that position.
        HashMap<Integer, Boolean> state = adapter.state;
        Iterator<Map.Entry<Integer, Boolean>> iter = state.entrySet().iterator();
        ArrayList<String> pos = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            Integer key = entry.getKey();
            Boolean val = entry.getValue();
            if (val) {
                DeviceBean deviceBean = (DeviceBean) adapter.getItem(key);
                pos.add(deviceBean.id);
            }
        }
        // With nothing checked no request is sent and the screen finishes as if distribution
        // succeeded.
        if (pos.size() <= 0) {
            updateHandle();
        } else {
            String url = HttpServer.EarDistribute(id);
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);

            ArrayList<String> ids = new ArrayList<>();
            for (String id_ : pos) {
                ids.add(id_);
            }

            // Body takes the form {"id": ["idA", "idB"]} and is PUT to the distribute URL for the
            // group id.
            JSONArray jsonArray = new JSONArray(ids);
            JSONObject jsonObjectAll = new JSONObject();
            jsonObjectAll.put("id", jsonArray);
            String data = jsonObjectAll.toString();
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 1, request, updateListener, true, true);
        }
    }

    HttpListener<String> updateListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A 200 response does nothing here; only 201 posts the update event and closes the
            // screen.
            if (responseCode == 200) {
            } else if (responseCode == 201) {
                updateHandle();
            } else {
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "操作失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                }
                toastError(msg);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failed response carrying 201 is also treated as success.
            if (response.getHeaders().getResponseCode() == 201) {
                updateHandle();
            }
        }
    };

    private void updateHandle() {
        // Posts an "ADD" event with index 0 and an empty GroupBean to EventGroupUpdate
        // subscribers, then closes this screen.
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = 0;
        eventUpdate.object = new GroupBean();
        eventUpdate.type = "ADD";
        EventBus.getDefault().post(eventUpdate);
        finish();
    }

    /**
     * Intent extra key whose presence alone selects add-device mode in initData.
     */
    public static final String ADDDEVICE = "add-device";
}
