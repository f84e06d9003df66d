/*
 * Lets the user pick from a paged list of idle devices and assigns the checked ones to a user on
 * the server. Pages of 10 are fetched with a GET whose row offset comes from the page counter
 * startOffset. Pull-down resets the counter, while pull-up or scrolling to the bottom asks for the
 * next page. handleData appends parsed DeviceBean rows and advances the counter only after a page
 * parses. The confirm action collects the rows checked in the adapter and posts their ids. On a
 * 201 reply, or when nothing is checked, it broadcasts an EventGroupUpdate and closes.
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
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterDeviceAdd;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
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

public class UserAddDeviceActivity extends BaseActivity implements
        ToolBarClick, AdapterView.OnItemClickListener {
    /**
     * Intent extra key whose presence alone switches initData into the add-for-user mode; only
     * hasExtra is tested, and the user itself comes from the ActionRequest-DATA extra.
     */
    public static final String ADDDEVICE = "add-device";

    private Request<String> request = null;
    /**
     * Backing list shared with the adapter; handleData changes it in place and then notifies the
     * adapter, so the list object must stay the one passed to the adapter in initData.
     */
    private ArrayList<DeviceBean> arrays = null;
    private PullToRefreshListView listView;
    private AdapterDeviceAdd adapter;
    /**
     * Index of the next page to fetch, not a row offset; request() multiplies it by limit and also
     * sends it as the what tag, so replies can be matched to the page they were sent for.
     */
    private int startOffset = 0;
    /**
     * Makes the X-Result-Count header be read on the first 200 reply only.
     */
    private boolean need = true;
    private UserBean userBean;
    private static final int limit = 10;
    private boolean addType = false;
    private EditText et_group;
    private RelativeLayout rl_edit;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_add);
        setToolBar();
        rl_edit = (RelativeLayout) findViewById(R.id.rl_edit);
        et_group = (EditText) findViewById(R.id.et_group);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH turns on pull-down, which reloads from page 0, and pull-up, which asks for the next
        // page, both through onRefreshListener.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());

    }

    @Override
    protected void initToolBar() {


    }

    @Override
    protected void initData() {
        arrays = new ArrayList<DeviceBean>();
        adapter = new AdapterDeviceAdd(activity, arrays, null, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(onRefreshListener);
        // Starts the first page load; the reply is handled later on httpListener, whichever mode
        // is chosen below.
        updateData();

        if (getIntent().hasExtra(ADDDEVICE)) {
            addType = true;
            // userBean is set only in this branch, and rightTextClick needs its id to submit the
            // selection.
            userBean = (UserBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            // The group-name row is hidden in this mode and left visible otherwise.
            rl_edit.setVisibility(View.GONE);
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "选择设备",
                    "确认", null, visible, visible, visible, gone);
        } else {

            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), getString(R.string.group_manager),
                    "确认", null, visible, visible, visible, gone);
        }
        setToolbarClick(this);

    }

    @Override
    protected void clickListener(View v) {

    }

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


    public void updateData() {
        // Resetting to page 0 makes handleData clear the list when the reply arrives, rather than
        // append to it.
        startOffset = 0;
        request();
    }

    public void loadMore() {
        // Keeps the current counter, which handleData has already moved past the last page it
        // loaded.
        request();
    }


    private void request() {

        // Each call replaces the request field with a fresh GET; earlier requests still queued are
        // not cancelled here.
        this.request = NoHttp.createStringRequest(HttpServer.UserDeviceIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-limit", limit + "");
        // Offset in rows: page 0 gives 0 and page 2 gives 20.
        request.setHeader("x-result-offset", (startOffset * limit) + "");
        request.setHeader("x-result-sort", "-updated_at");
        // startOffset is passed as the what value, so the reply carries the page index it was
        // requested for.
        CallServer.getRequestInstance().add(this, startOffset,
                this.request, httpListener, false, false);

    }


    HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {

            if (response.getHeaders().getResponseCode() == 200) {

                // A HEAD reply has no body, so only replies to other methods are parsed.
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    if (need) {
                        List<String> counts = response.getHeaders().getValues("X-Result-Count");
                        Integer.parseInt(counts.get(0));
                        need = false;
                    }
                    L.i(jsonSTr);
                    // Drops replies for a page that is no longer current. If two loads both go out
                    // as page 1, the first reply is handled and moves startOffset to 2, and the
                    // second, still tagged 1, is ignored.
                    if (what == startOffset) {
                        handleData(jsonSTr);
                    }
                }
            } else {
                String jsonSTr = response.get();
                // Error bodies are searched for a message field; the fixed default text is kept
                // when the field is absent or reading it throws.
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "获取失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception ex) {
                }
                toastError(msg);
            }
            // Runs on every success callback, so the pull indicator stops whether the page was
            // applied, skipped or rejected.
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {

            // Nothing else changes on a transport failure; the counter stays put, so the next pull
            // asks for the same page.
            listView.onRefreshComplete();
        }
    };


    private void handleData(String content) {
        // Only a page-0 reply clears the old rows, so a pull-down replaces the list while later
        // pages append to it.
        if (startOffset == 0) {
            arrays.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Entries that JSONUtils.getAnimalDevice maps to null are skipped, so a page can
                // add fewer than limit rows.
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null)
                    arrays.add(deviceBean);
            }


            adapter.notifyDataSetChanged();
            // Advanced only after the whole page parsed. On an exception the error text is toasted
            // and the counter stays, so the next load asks for the same page.
            startOffset++;
        } catch (Exception ex) {
            toast(ex.getMessage());
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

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
        try {

            // Any exception from building or sending the request is caught here, so a failure
            // leaves the screen open with no message.
            addSubmmit(userBean.id);
        } catch (Exception ex) {

        }

    }

    private void addSubmmit(String id) throws JSONException {
        // The adapter's state map is keyed by list position with a checked flag. Only true entries
        // are collected, in the map's own iteration order rather than list order.
        HashMap<Integer, Boolean> state = adapter.state;
        Iterator iter = state.entrySet().iterator();
        ArrayList<String> pos = new ArrayList<String>();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer key = (Integer) entry.getKey();
            Boolean val = (Boolean) entry.getValue();
            if (val) {
                DeviceBean deviceBean = (DeviceBean) adapter.getItem(key);
                pos.add(deviceBean.id);
            }

        }

        // With nothing checked no request is made, but the screen still broadcasts the update and
        // closes, just as after a successful add.
        if (pos.size() <= 0) {
            updateHandle();
            return;
        }
        String url = HttpServer.AddDevicesToUser(id);
        this.request = NoHttp.createStringRequest(url, RequestMethod.POST);
        ArrayList<String> ids = new ArrayList<>();

        for (String deviceId : pos) {
            ids.add(deviceId);
        }
        // The body has the shape {"id":[deviceId, ...]}, for example {"id":["a","b"]} when two
        // rows are checked.
        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        // Sent with what value 1, and the reply goes to updateListener.
        CallServer.getRequestInstance().add(activity, 1,
                this.request, updateListener, true, true);
    }

    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {

            // 201 is the only code that closes the screen. A 200 reply matches neither branch and
            // leaves the screen open with no toast.
            if (response.getHeaders().getResponseCode() == 201) {
                updateHandle();
            } else if (response.getHeaders().getResponseCode() != 200) {
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "操作失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception ex) {
                }
                toastError(msg);
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A 201 reply is handled in onSucceed, where CallServer hands every reply.
            if (response.getHeaders().getResponseCode() == 201) {
                updateHandle();
            }
        }
    };

    private void updateHandle() {
        // Sends index 0 and an empty GroupBean with type ADD. UserDevicesActivity reloads its list
        // from page 0 on any EventGroupUpdate.
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = 0;
        eventUpdate.object = new GroupBean();
        eventUpdate.type = "ADD";
        EventBus.getDefault().post(eventUpdate);
        finish();
    }

    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //当前页面最后一个可见的item的position
            int lastItem = firstVisibleItem + visibleItemCount;
            // Needs at least 4 rows before scrolling can page. It acts only when the last visible
            // position reaches totalItemCount, as with first 7 plus 3 visible against a total of
            // 10.
            if (totalItemCount >= 4) {
                //滚动到底部
                if (lastItem == totalItemCount) {
                    View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                    // The last child's bottom edge must sit exactly on the list's bottom edge, so
                    // a partly visible final row does not load. There is no loading or total-count
                    // check here; repeated loads for one page are filtered by the what check in
                    // httpListener.
                    if (listView.getBottom() == lastItemView.getBottom()) {
                        loadMore();
                    }
                }
            }
        }
    }
}
