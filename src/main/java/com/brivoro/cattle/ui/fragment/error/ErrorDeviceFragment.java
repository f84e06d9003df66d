/*
 * Shows a pull-to-refresh list of abnormal messages of types 3 and 5. The user can swipe a row to
 * delete it, and tapping a row opens a device map screen or a message detail screen. Data enters
 * through request(), whose response handleData parses into arrays, the list handed to
 * AdapterErrorDevice. Deletes pass through a confirm dialog to deleteMethod and deleteListener,
 * which share the position field. A tap on a message that has a device_id fetches that device, and
 * once its screen opens, ReadMessageTask marks the row read; EventBus SELECT events also mark rows
 * read, so the fragment stays registered from initView until onDestroy.
 */
package com.brivoro.cattle.ui.fragment.error;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

//消息列表 异常消息分类 动物设备
public class ErrorDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    private PullToRefreshSwipeMenuListView listView;//列表消息
    private ArrayList<MessageInfo> arrays;//数据源
    private AdapterErrorDevice adapter;//适配器
    private View mView;
    /**
     * Message of the latest tap; getDeviceInfo sends it in the request tag and httpDeviceListener
     * restores it before animalDeviceRead uses it.
     */
    private MessageInfo clickMessageInfo;
    /**
     * Set on each item click and read later by animalDeviceRead. The device response restores the
     * value of the click that sent its request.
     */
    private int clickPosition;

    /**
     * Placeholder shown instead of listView when the first load finds no messages; see isFirst in
     * handleData.
     */
    private LinearLayout ll_no;
    private ImageView img_tips;

    @Override
    protected View initView(ViewGroup container) {
        // Registration happens here but unregistration only in onDestroy, so a second initView
        // call on the same fragment would register twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mView = getLayoutInflater().inflate(R.layout.fragment_animal_device, container, false);

        ll_no = (LinearLayout) mView.findViewById(R.id.ll_no);
        img_tips = (ImageView) mView.findViewById(R.id.img_tips);
        img_tips.setImageResource(R.drawable.icon_tips_no_msg);

        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setOrientation(PullToRefreshSwipeMenuListView.VERTICAL);
        // Only pull-down is enabled, matching onRefreshListener, where onPullUpToRefresh does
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
        // A fresh arrays is handed to the adapter; all later code mutates this same list and then
        // calls notifyDataSetChanged.
        arrays = new ArrayList<>();
        adapter = new AdapterErrorDevice(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(this);

        // initMenu needs listView from initView; updateData starts the first load here rather than
        // in lazyLoad.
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
     * Builds one red delete item per row, 85 dp wide converted to pixels, so menu index 0 is
     * always the delete action checked in onMenuItemClick.
     */
    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                deleteItem
                        .setBackground(new ColorDrawable(Color.rgb(0xFF, 0x55,
                                0x6A)));
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 85));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(13);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        // swipe to the left to reveal the menu
        listView.getRefreshableView().setSwipeDirection(1);
        listView.getRefreshableView().setMenuCreator(creator);
        listView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only item the creator adds; any other index does nothing.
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
     * Row index of the pending delete: deleteMethod writes it before sending, and deleteListener
     * reads it to remove that row and report it in the DELETE event.
     */
    int position = 0;

    /**
     * Asks for confirmation first; only clickConfirm sends the request, and a JSONException while
     * building the body is printed and the delete is dropped.
     */
    private void alertDelete(final int position) {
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

    private void deleteMethod(int position) throws JSONException {
        this.position = position;
        MessageInfo messageInfo = (MessageInfo) adapter.getItem(position);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(messageInfo.id);
        // The body wraps the single id in an array, so id a1 gives {"id":["a1"]}, sent as a JSON
        // PUT with the session token header.
        JSONArray jsonArray = new JSONArray(ids);

        JSONObject object0 = new JSONObject();
        object0.put("id", jsonArray);

        String data = object0.toString();

        String url = HttpServer.DeleteMessage();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);

        request.setDefineRequestBodyForJson(data);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true, "消息删除中...");
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 204 counts as deleted; any other code, or a failure, leaves the row in place.
            // This fragment's own subscriber ignores the DELETE event, since it only handles
            // SELECT.
            if (response.getHeaders().getResponseCode() == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
                EventMsgOpera eventMsgOpera = new EventMsgOpera();
                eventMsgOpera.type="DELETE";
                eventMsgOpera.position=position;
                EventBus.getDefault().post(eventMsgOpera);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    public void updateData() {
        request();
    }

    /**
     * Issues the same request as updateData, so it reloads the whole list rather than appending,
     * because handleData clears arrays first.
     */
    public void loadMore() {
        request();
    }


    private void request() {
        // The last-updated label is set when the request starts, not when its response arrives.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());

        String url = HttpServer.NotifyMessage();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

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
     * Calls loadMore once at least 4 items exist, the last item is visible and its bottom lines up
     * with the list's bottom. Example: 10 items, first visible 6 and 4 visible give lastItem 10,
     * so the bottom check runs.
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Responses to HEAD requests are dropped; onRefreshComplete runs in both callbacks so
            // the pull indicator stops even on error codes.
            if (response.getHeaders().getResponseCode() == 200
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {// 这里不接受Head请求的结果。
                //数字 X-Result-Count
                response.getHeaders().getValues("X-Result-Count");
                // The raw body is expected to be a JSON array of messages.
                String device = response.get();
                handleData(device);
            }
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            listView.onRefreshComplete();
        }
    };

    /**
     * True until the first response is handled; only that first response can show the empty
     * placeholder.
     */
    private boolean isFirst=true;
    private void handleData(String content) {
        // Clearing first makes every response replace the list; if parsing throws, arrays keeps
        // only the items added before the failure and the catch still refreshes the adapter.
        arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MessageInfo messageInfo = JSONUtils.getMessageInfo(jsonObject);
                if (messageInfo != null) {
                    // Only message types 3 and 5 are kept; entries that JSONUtils returns as null
                    // are skipped.
                    if (messageInfo.type == 3 || messageInfo.type == 5) {
                        arrays.add(messageInfo);
                    }
                }
            }

            // Example: a first load with 0 kept items shows ll_no and hides the list; a later load
            // with 2 items swaps them back; a still later load with 0 items leaves the list
            // visible but empty, because isFirst is already false.
            if(arrays.size()>0){
                ll_no.setVisibility(View.GONE);;
                listView.setVisibility(View.VISIBLE);
                isFirst=false;
            }else{
                if(isFirst){
                    ll_no.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    isFirst=false;
                }
            }
            adapter.notifyDataSetChanged();
            if (jsonArray.length() == 0) {

            }
        } catch (Exception e) {
            adapter.notifyDataSetChanged();
        }
    }


    //用于监听事件
    @Subscribe
    public void onEventMsgOpera(EventMsgOpera eventMsgOpera) {
        try {
        // Switching on a null type throws NullPointerException, which the empty catch swallows, as
        // it does an out-of-range position.
        switch (eventMsgOpera.type) {
            case "SELECT"://点击中
                // The event position is one past the arrays index, so position 1 updates
                // arrays[0]; the item is marked read, then removed and reinserted at the same
                // index.
                MessageInfo messageInfo = (MessageInfo) adapter.getItem(eventMsgOpera.position - 1);
                messageInfo.readed_at = "readed";
                arrays.remove(eventMsgOpera.position - 1);
                arrays.add(eventMsgOpera.position-1,messageInfo);
                adapter.notifyDataSetChanged();
                break;
        }
        }catch (Exception e){

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l ) {
        clickMessageInfo = (MessageInfo) adapterView.getItemAtPosition(position);
        clickPosition=position;
        // device_id must be non-null here because isEmpty is called on it directly; an empty id
        // opens MessageDetailsActivity with the message and the click position.
        if (clickMessageInfo.device_id.isEmpty()) {
            Intent intent = new Intent(activity, MessageDetailsActivity.class);
            intent.putExtra("DATA", clickMessageInfo);
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            getDeviceInfo(clickMessageInfo.device_id);
        }
    }

    private void getDeviceInfo(String id) {
        String url = HttpServer.GetDeviceById(id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // The tag is a two-element array: index 0 the boxed click position, index 1 the message.
        // httpDeviceListener casts them back in that order, so both places must change together.
        request.setTag(new Object[]{clickPosition, clickMessageInfo});
        CallServer.getRequestInstance().add(activity, 0, request, httpDeviceListener, true, true);
    }

    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Failures and non-200 codes open nothing and leave the message unread.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())// 这里不接受Head请求的结果。
                    return;
                Object[] clicked = (Object[]) response.request().getTag();
                clickPosition = (Integer) clicked[0];
                clickMessageInfo = (MessageInfo) clicked[1];
                String str = response.get();
                handleDeviceData(str);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };


    private void handleDeviceData(String content) {
        try {
            // A null device from JSONUtils, or any exception while parsing or starting the screen,
            // silently does nothing.
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean animalDevice = JSONUtils.getAnimalDevice(jsonObject);
            if (animalDevice != null) {
                Intent intent;
                // The map screen opens only when neither coordinate equals 200 or 0; any one of
                // those values selects AnimalInfoMapNoActivity.
                if (animalDevice.latitude != 200 && animalDevice.longitude != 200 && animalDevice.latitude != 0 && animalDevice.longitude != 0) {
                    intent = new Intent(activity, AnimalInfoMapActivity.class);
                } else {
                    intent = new Intent(activity, AnimalInfoMapNoActivity.class);
                }
                // Both screens receive the parsed device under the same extra key.
                intent.putExtra("ActionRequest-DATA", animalDevice);
                startActivity(intent);
                // Marks the message as read after the screen opens, using clickPosition and
                // clickMessageInfo from the click that sent this request.
                animalDeviceRead();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts ReadMessageTask with the restored click state; its readMessage callback replaces
     * arrays[position - 1] with the same item marked readed_at "readed" and refreshes the adapter.
     */
    private void animalDeviceRead() {
        ReadMessageTask.IReadMessageTask i= new ReadMessageTask.IReadMessageTask() {
            @Override
            public void readMessage(int position) {
                MessageInfo messageInfo = (MessageInfo) adapter.getItem(position - 1);
                messageInfo.readed_at = "readed";
                arrays.remove(position - 1);
                arrays.add(position-1,messageInfo);
                adapter.notifyDataSetChanged();
            }
        };
        ReadMessageTask task = new ReadMessageTask(clickPosition,clickMessageInfo,i);
        // THREAD_POOL_EXECUTOR lets several read tasks run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
