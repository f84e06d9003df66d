/*
 * Shows notification messages of type 6 in a list that supports pull-down refresh and
 * swipe-to-delete. A GET request fills the list, and handleData replaces the shared arrays list
 * that the adapter reads. Swiping a row and confirming sends a PUT carrying that message's id; a
 * 204 reply removes the row and posts a DELETE EventMsgOpera. Tapping a row opens the message
 * details, or first fetches its device and opens a map screen chosen by the device's coordinates,
 * then marks the message read through ReadMessageTask. EventBus is registered in initView and
 * unregistered in onDestroy, and incoming SELECT events mark a row as read.
 */
package com.brivoro.cattle.ui.fragment.error;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.event.EventMsgOpera;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.task.ReadMessageTask;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.MessageDetailsActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterErrorDevice;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.swipelistview.SwipeMenu;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuCreator;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuItem;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuListView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorFenceFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View mView;
    private PullToRefreshSwipeMenuListView listView;
    private LinearLayout ll_no;
    private ImageView img_tips;

    /**
     * Backing list handed to the adapter in initData; it is only ever changed in place, so the
     * adapter sees each change once notifyDataSetChanged runs.
     */
    private ArrayList<MessageInfo> arrays;

    private AdapterErrorDevice adapter;

    /**
     * The tapped message and its position are kept here because the device lookup is asynchronous
     * and animalDeviceRead needs them only after the reply arrives.
     */
    private MessageInfo clickMessageInfo;
    private int clickPosition;

    @Override
    protected View initView(ViewGroup container) {
        // EventBus throws if the same subscriber registers twice, so the check keeps a second
        // initView call from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mView = getLayoutInflater().inflate(R.layout.fragment_animal_device, container, false);

        ll_no = (LinearLayout) mView.findViewById(R.id.ll_no);
        img_tips = (ImageView) mView.findViewById(R.id.img_tips);
        img_tips.setImageResource(R.drawable.icon_tips_no_msg);

        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setOrientation(LinearLayout.VERTICAL);
        // Only pull-down is enabled, which is why onPullUpToRefresh in the refresh listener does
        // nothing.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // The adapter must wrap arrays before updateData runs, because handleData notifies that
        // adapter when the reply arrives.
        arrays = new ArrayList<>();
        adapter = new AdapterErrorDevice(activity, arrays, true);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(this);
        initMenu();
        updateData();
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }

    /**
     * 初始化侧滑Menu
     */
    private void initMenu() {
        // Every row gets exactly one menu item, the delete button, so it always arrives at the
        // click listener as index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x55,
                        0x6A)));
                deleteItem
                        .setWidth(ScreenUtils.dp2px(activity, 85));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(13);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        ((SwipeMenuListView) listView.getRefreshableView())
                .setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView())
                .setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView())
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                                                   int index) {
                        switch (index) {
                            case 0:
                                alertDelete(position);
                                break;
                        }
                        return false;
                    }
                });
    }

    /**
     * 删除弹窗
     *
     * @param position
     */
    private void alertDelete(final int position) {
        // Confirming runs deleteMethod; a JSONException while building the request body is only
        // printed, and no request is sent.
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                try {
                    deleteMethod(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("删除消息");
        dialog.setContent("确认删除消息？");
        dialog.setButton("确认");
        dialog.show();
    }

    /**
     * Holds the row index for deleteListener, which is a single shared listener and gets no row
     * argument. deleteMethod sets it just before sending, so the reply applies to the most
     * recently confirmed delete.
     */
    int position = 0;
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();// 服务器响应码。
            // Only 204 counts as success; any other code leaves the list unchanged. The posted
            // event carries the same index so other subscribers can drop their copy of the row.
            if (code == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();

                EventMsgOpera eventMsgOpera = new EventMsgOpera();
                eventMsgOpera.type = "DELETE";
                eventMsgOpera.position = position;
                EventBus.getDefault().post(eventMsgOpera);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * 删除消息
     *
     * @param position
     */
    private void deleteMethod(final int position) throws JSONException {
        // The body wraps one id in an array, so a message with id "m1" is sent as {"id":["m1"]}.
        this.position = position;
        MessageInfo messageInfo = (MessageInfo) adapter.getItem(position);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(messageInfo.id);
        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();
        String url = HttpServer.DeleteMessage();
        Request<String> request = NoHttp.createStringRequest(url,
                RequestMethod.PUT);
        request.setDefineRequestBodyForJson(data);
        request.setHeader("X-Druid-Authentication",
                CamelApp.mInstance.token());
        CallServer
                .getRequestInstance()
                .add(activity, 0, request, deleteListener, true,
                        true, "消息删除中...");
    }

    /**
     * 更新下拉将要刷新的数据
     */
    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            updateData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        }
    };

    /**
     * 上拉加载更多
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load-more fires only when there are at least 4 items and the last row is fully
            // shown. For example, first=6, visible=4, total=10 gives lastItem 10, which equals the
            // total, and the bottom edges are then compared.
            int lastItem = firstVisibleItem + visibleItemCount;
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                if (listView.getBottom() == lastItemView.getBottom()) {
                    loadMore();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {

        }
    }

    public void updateData() {
        request();
    }

    /**
     * Sends the same request as updateData, and handleData clears the list first, so this reloads
     * the whole list rather than appending a page.
     */
    public void loadMore() {

        request();
    }

    /**
     * 网络请求
     */
    private void request() {

        // The "last updated" label is stamped when the request starts, not when the reply arrives.
        listView.getLoadingLayoutProxy()
                .setLastUpdatedLabel(DateTimeUtils.getListTime());
        String url = HttpServer.NotifyMessage();

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // The leading minus on the sort field is passed to the server as part of the sort order.
        request.setHeader("X-Result-Sort", "-timestamp");

        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * 网络请求回调
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();// 服务器响应码。

            if (code == 200) {
                // A HEAD response has no body, so only other methods are parsed.
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {// Can not get body.
                    response.getHeaders().getValues("X-Result-Count");
                    String jsonStr = response.get();// 响应结果。
                    handleData(jsonStr);
                }
            }

            // Runs for every response code, and onFailed does the same, so the refresh spinner
            // always stops.
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            listView.onRefreshComplete();
        }
    };

    /**
     * Decides whether the empty-state view may appear. It is shown only if the very first load
     * finds no messages; once any load has run, a later empty result leaves the list visible.
     */
    private boolean isFirst = true;

    private void handleData(String content) {
        // Clearing first makes each load replace the list instead of adding to it.
        arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MessageInfo messageInfo = JSONUtils.getMessageInfo(jsonObject);
                if (messageInfo != null) {
                    // Null parses and every message type other than 6 are skipped. For example, a
                    // reply with types [6, 3, 6] yields two rows.
                    if (messageInfo.type == 6) {
                        arrays.add(messageInfo);
                    }
                }
            }

            if (arrays.size() > 0) {
                ll_no.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                isFirst = false;
            } else {
                // After the first load, an empty result still clears the rows but keeps the list
                // view visible and the tip hidden.
                if (isFirst) {
                    ll_no.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    isFirst = false;
                }
            }

            adapter.notifyDataSetChanged();

            // If parsing throws, the list stays cleared and the adapter is notified in the catch.
            if (jsonArray.length() == 0) {
            }

        } catch (Exception e) {
            adapter.notifyDataSetChanged();
            Log.i("....", e.getMessage());
        }
    }

    @Subscribe
    public void onEventMsgOpera(EventMsgOpera eventMsgOpera) {
        try {
            // Only SELECT is handled. Its position is taken as one past the list index, so
            // position 3 updates arrays element 2. Any exception, such as an index outside the
            // list, is ignored.
            switch (eventMsgOpera.type) {
                case "SELECT":
                    MessageInfo messageInfo = (MessageInfo) adapter.getItem(eventMsgOpera.position - 1);
                    messageInfo.readed_at = "readed";
                    arrays.remove(eventMsgOpera.position - 1);
                    // The message is removed and reinserted at the same index after its read flag
                    // is set, so the list keeps its order.
                    arrays.add(eventMsgOpera.position - 1, messageInfo);
                    adapter.notifyDataSetChanged();
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the clicked view's own adapter at the raw click position, and that
        // position is also passed on as the "position" extra.
        clickMessageInfo = (MessageInfo) parent.getItemAtPosition(position);
        clickPosition = position;

        // Messages with an empty device id open the details screen directly; all others wait for
        // the device lookup in getDeviceInfo.
        if (clickMessageInfo.device_id.isEmpty()) {
            Intent intent = new Intent(activity, MessageDetailsActivity.class);
            intent.putExtra("DATA", clickMessageInfo);
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            getDeviceInfo(clickMessageInfo.device_id);
        }
    }

    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {

            int code = response.getHeaders().getResponseCode();// 服务器响应码。

            // Only a 200 reply with a body continues to handleDeviceData; any other outcome,
            // including onFailed, opens nothing.
            if (code == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {// Can not get body.
                    String jsonStr = response.get();// 响应结果。
                    handleDeviceData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };


    private void getDeviceInfo(String device_id) {
        String url = HttpServer.GetDeviceById(device_id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpDeviceListener, true, true);
    }

    private void handleDeviceData(String content) {
        try {
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
            if (deviceBean != null) {
                Intent intent;
                // A device counts as located only when neither coordinate equals 200 or 0. For
                // example, latitude 0 with any longitude opens AnimalInfoMapNoActivity.
                if (deviceBean.latitude != 200 && deviceBean.longitude != 200 && deviceBean.latitude != 0 && deviceBean.longitude != 0) {
                    intent = new Intent(activity, AnimalInfoMapActivity.class);
                } else {
                    intent = new Intent(activity, AnimalInfoMapNoActivity.class);
                }
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);

                // Marking read runs only after a device was parsed and its screen started. It uses
                // the tap values stored in onItemClick, so a later tap before the reply arrives
                // changes which row is marked.
                animalDeviceRead();
            }
        } catch (Exception e) {

        }
    }

    private void animalDeviceRead() {
        ReadMessageTask.IReadMessageTask iReadMessageTask = new ReadMessageTask.IReadMessageTask() {
            @Override
            public void readMessage(int position) {
                // Like the SELECT event, the callback position is one past the list index, so one
                // is subtracted before the message is read and replaced.
                MessageInfo messageInfo = (MessageInfo) adapter.getItem(position - 1);
                messageInfo.readed_at = "readed";
                arrays.remove(position - 1);
                arrays.add(position - 1, messageInfo);
                adapter.notifyDataSetChanged();
            }
        };

        ReadMessageTask task = new ReadMessageTask(clickPosition, clickMessageInfo, iReadMessageTask);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
