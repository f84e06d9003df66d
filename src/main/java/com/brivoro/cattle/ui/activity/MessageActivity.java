/*
 * Shows notification messages in a pull-to-refresh list that pages through the server ten rows at
 * a time, newest first, and lets the user delete a row by swiping or open it in
 * MessageDetailsActivity. requestHttp sends each page request, and httpListener passes the body to
 * handleData, which replaces the list when startOffset is 0 and otherwise appends to it. A pull
 * down resets startOffset and need, while a pull up or a scroll to the bottom fetches the next
 * page. The toolbar count comes from the X-Result-Count header of the first response after need is
 * set, and after that only local decrements on each delete change it. Read and delete results from
 * the details screen arrive as EventMsgOpera events on the EventBus, which this activity registers
 * for in initView and leaves in onDestroy.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.event.EventMsgOpera;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterMessage;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.swipelistview.SwipeMenu;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuCreator;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuItem;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuListView;
import com.elbelix.library.StatusBarUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements ToolBarClick {
    /**
     * Rows behind the adapter: handleData fills the list, and deletes and events remove entries by
     * index, each followed by notifyDataSetChanged.
     */
    private ArrayList<MessageInfo> arrays;
    private PullToRefreshSwipeMenuListView listView;
    private AdapterMessage adapter;
    /**
     * Holds the last request built here; each send replaces it.
     */
    private  Request<String> request = null;
    /**
     * Total shown in the toolbar. It is set from the X-Result-Count header and lowered by one on
     * each delete, and it is read again only after a pull down sets need.
     */
    private int count = 0;
    /**
     * Number of pages already loaded. The request offset is the number of rows held, and 0 means
     * the next response is requested from offset 0 and replaces the list.
     */
    private int startOffset = 0;
    private static final int limit = 10;
    /**
     * While true, the next successful response with X-Result-Count overwrites count; it is cleared
     * after use and set again on pull down.
     */
    private boolean need = true;
    /**
     * Adapter index of the row whose delete request was sent last; deleteListener removes this
     * index when the server answers.
     */
    private int position;
    /**
     * True while a page request is in flight, so reaching the bottom does not send a second
     * request before the first one answers.
     */
    private boolean loading = false;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
        setToolBar();
        // Registration is undone in onDestroy so the bus stops delivering events to a destroyed
        // activity.
        EventBus.getDefault().register(this);
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        // BOTH turns on pull down, which refreshes, and pull up, which loads the next page, on the
        // same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"消息通知",""+count,getResources().getDrawable(R.drawable.icon_data_delete),visible,visible,visible,invisible);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMsgOpera(EventMsgOpera eventMsgOpera){
        // The event position is the value onItemClick put in the Intent, and the details screen
        // sends it back; both cases subtract one to index arrays, so row 3 maps to arrays index 2.
        switch (eventMsgOpera.type){
            case "SELECT":
                // Marks the row read in place: removing and re-adding the same object at the same
                // index keeps the order, and the notify call redraws it.
                MessageInfo messageInfo = (MessageInfo) adapter.getItem(eventMsgOpera.position -1);
                messageInfo.readed_at = "readed";
                arrays.remove(eventMsgOpera.position -1);
                arrays.add(eventMsgOpera.position -1,messageInfo);
                adapter.notifyDataSetChanged();
                break;

            case "DELETE":
                // Same bookkeeping as deleteListener: count and the toolbar are updated, then the
                // row is dropped.
                count--;
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"消息通知",""+count,getResources().getDrawable(R.drawable.icon_data_delete),visible,visible,visible,invisible);
                arrays.remove(eventMsgOpera.position -1);
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }

    }

    @Override
    protected void initData() {
        // The adapter shares this list object, so later changes to arrays appear after
        // notifyDataSetChanged.
        arrays = new ArrayList<>();
        adapter = new AdapterMessage(activity,arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        // Zero makes the first response replace the list contents.
        startOffset = 0;
        initMenu();
        // Runs after the adapter is set, because handleData writes into arrays and notifies the
        // adapter.
        updateData();
    }

    @Override
    protected void clickListener(View v) {

    }

    private void initMenu(){
        // Gives each row one swipe button, red and 60dp wide, at menu index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 59, 48)));
                deleteItem.setIcon(R.drawable.icon_data_delete);
                deleteItem.setWidth(dp2px(60));
                menu.addMenuItem(deleteItem);
            }
        };

        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);

        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        alertDelete(position);
                        break;
                }
                return false;
            }
        });

        // 侧滑状态改变事件
        ((SwipeMenuListView) listView.getRefreshableView()).setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        ((SwipeMenuListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the list-view position; the same number goes into the Intent and comes back
                // in EventMsgOpera.
                MessageInfo messageInfo = (MessageInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(activity,MessageDetailsActivity.class);
                intent.putExtra(MessageDetailsActivity.DATA,messageInfo);
                intent.putExtra(MessageDetailsActivity.POSITION,position);
                startActivity(intent);
            }
        });
    }

    /**
     * Only the confirm button runs deleteMethod; a JSONException while building the body is
     * printed and no request is sent.
     */
    private void alertDelete(final int position){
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
        dialog.setTitle("删除");
        dialog.setContent("确认删除?");
        dialog.setButton("确认");
        dialog.show();
    }


    // 删除请求
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 204 counts as success, and other codes leave the list and count unchanged. The
            // removed index is the position field, which the most recent deleteMethod call set.
            int whatCode = response.getHeaders().getResponseCode();
            if (whatCode == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
                count--;
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"消息通知",""+count,getResources().getDrawable(R.drawable.icon_data_delete),visible,visible,visible,invisible);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };


    /**
     * Stores the index first so deleteListener knows which row to drop. The body is a JSON object
     * holding one-element id array, so id "a1" gives {"id":["a1"]}, and it goes out as a PUT with
     * the token header.
     */
    private void deleteMethod(int position) throws JSONException {
        this.position = position;
        MessageInfo messageInfo = (MessageInfo) adapter.getItem(position);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(messageInfo.id);
        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id",jsonArray);
        String data = jsonObjectAll.toString();
        String url = HttpServer.DeleteMessage();
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        CallServer.getRequestInstance().add(activity,0, request, deleteListener, true, true);
    }

    /**
     * Row removal and the count update run only in onAnimationEnd, so the row view finishes
     * shrinking before the adapter redraws.
     */
    private void deleteCell(View v, int index) {
        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                arrays.remove(position +1);
                adapter.notifyDataSetChanged();
                count--;
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"消息通知",""+count,getResources().getDrawable(R.drawable.icon_data_delete),visible,visible,visible,invisible);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        };
        collapse(v, al);

    }

    private void collapse(final View v,
                          Animation.AnimationListener al) {
        // The height is measured once at the start, and every frame scales from this value.
        final int initialHeight = v.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // On the last frame the view is hidden rather than set to height 0. Before that
                // its height is initial × (1 − t), so 120px at t = 0.25 gives 90px.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (al != null) {
            anim.setAnimationListener(al);
        }
        anim.setDuration(200);
        v.startAnimation(anim);
    }

    /**
     * Converts dp to pixels with the display metrics, so 60dp at density 2.0 gives 120px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private class OnScrollListenerImple implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // lastItem is one past the last visible index, and it equals totalItemCount when the
            // final row is on screen: 6 + 4 = 10 of 10.
            int lastItem = firstVisibleItem + visibleItemCount;
            // Lists with fewer than 4 items never trigger paging from this listener.
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                // 滑滑倒底部
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);

                // The bottom edges match only when the last child is fully scrolled into view. The
                // loading flag blocks repeats while a request is in flight.
                if (listView.getBottom() == lastItemView.getBottom() && !loading) {
                    updateData();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {

        }
    }

    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Resetting both means the response reads count again and replaces the list instead of
            // appending.
            need = true;
            startOffset = 0;
            updateData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Keeps startOffset, so the offset header is arrays.size() and the result is appended.
            loadMore();
        }
    };

    private void updateData(){
        requestHttp();

    }

    private void loadMore(){

        requestHttp();

    }

    private void requestHttp(){
        // Set before sending; both httpListener callbacks clear it.
        loading = true;
        // Stamps the pull label with the current time before each request.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        String url = HttpServer.NotifyMessage();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit","10");
        // The offset is the number of rows already held, so local deletes do not skip server rows.
        // Example: 19 rows held gives "19".
        request.setHeader("X-Result-Offset",""+(startOffset == 0 ? 0 : arrays.size()));
        // Sorting newest first means the offsets count from the newest message.
        request.setHeader("X-Result-Sort","-timestamp");
        CallServer.getRequestInstance().add(activity,0, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 200 answers to non-HEAD requests are parsed; other codes skip to the refresh
            // completion below.
            if (response.getHeaders().getResponseCode() == 200
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {
                // Without an X-Result-Count header the body is ignored and the list stays as it
                // was.
                if (response.getHeaders().containsKey("X-Result-Count")) { // 有数据
                    if (need){
                        List<String> counts = response.getHeaders().getValues("X-Result-Count");
                        // Takes the first value of the header; need is cleared so this happens
                        // once per pull down.
                        count = Integer.parseInt(counts.get(0));
                        need = false;
                        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"消息通知",""+count,getResources().getDrawable(R.drawable.icon_data_delete),visible,visible,visible,invisible);
                    }
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }

            // Runs after every success so the spinner stops and scrolling can request again.
            loading = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failure leaves the list and startOffset unchanged, so the next pull up asks for
            // the same offset.
            loading = false;
            listView.onRefreshComplete();
        }
    };

    private void handleData(String data){
        // startOffset is 0 on the first load and after a pull down, so the new page replaces the
        // rows instead of adding to them.
        if (startOffset == 0)
            arrays.clear();

        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                MessageInfo messageInfo = new MessageInfo();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString and getInt throw JSONException when a key is missing. The catch then
                // ends the loop: rows parsed so far stay in arrays, but the notify call and
                // startOffset++ are skipped.
                String id = jsonObject.getString("id");
                messageInfo.id = id;
                String dst = jsonObject.getString("dst");
                messageInfo.dst = dst;
                int type = jsonObject.getInt("type");
                messageInfo.type = type;
                int level = jsonObject.getInt("level");
                messageInfo.level = level;
                String target = jsonObject.getString("target");
                messageInfo.target = target;
                String target_str = jsonObject.getString("target_str");
                messageInfo.target_str = target_str;
                // The msg_cn field is stored as msg.
                String msg = jsonObject.getString("msg_cn");
                messageInfo.msg = msg;
                int msg_type = jsonObject.getInt("msg_type");
                messageInfo.msg_type = msg_type;
                String src = jsonObject.getString("src");
                messageInfo.src = src;
                // src_name is optional; when it is absent the field keeps its default.
                if (jsonObject.has("src_name")){
                    String src_name = jsonObject.getString("src_name");
                    messageInfo.src_name = src_name;
                }
                String timestamp = jsonObject.getString("timestamp");
                messageInfo.timestamp = timestamp;
                // An absent readed_at becomes an empty string; a SELECT event later sets it to
                // "readed".
                if (jsonObject.has("readed_at")){
                    String readed_at = jsonObject.getString("readed_at");
                    messageInfo.readed_at = readed_at;
                }else {
                    messageInfo.readed_at = "";
                }
                arrays.add(messageInfo);
            }
            adapter.notifyDataSetChanged();
            // Increments even for an empty page, moving off 0 so later requests use arrays.size()
            // as the offset. For example, a first page of 10 rows leads to an offset of "10" next.
            startOffset++;
            // An empty page shows a toast and keeps the rows already shown.
            if (jsonArray.length() == 0){
                toast("没有更多数据");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // 回退键
    @Override
    public void leftImgClick() {
        // Only closes the screen; onDestroy then unregisters from the bus.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
