/*
 * Shows the user's groups as a paged, pull-to-refresh list with swipe actions to edit or delete
 * each row. Pages are fetched by GET with limit and offset headers. startOffset is the page index
 * and is also sent as the request's what value; only a reply whose what still equals startOffset
 * is parsed, after which handleData moves startOffset to the next page. Pull-down and EventBus
 * updates restart from page 0, while pull-up and reaching the bottom ask for the current page. A
 * delete removes its row after a 204, and editing opens another screen whose result returns as an
 * EventGroupUpdate.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterGroup;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.swipelistview.SwipeMenu;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuCreator;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuItem;
import com.handmark.pulltorefresh.swipelistview.SwipeMenuListView;
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements ToolBarClick{
    private PullToRefreshSwipeMenuListView listView;
    private AdapterGroup adapter;
    private ArrayList<GroupBean>arrays;
    private Request<String> request = null;

    /**
     * Index of the next page to request, not an item offset; the header offset is startOffset ×
     * limit, so page 2 asks for items from 20.
     */
    private int startOffset = 0;

    private static final int limit = 10;
    /**
     * Total taken from the server's X-Result-Count header on the latest accepted page.
     */
    private int count = 0;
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

    private HttpListener<String> httpListener = new HttpListener<String>(){
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            // 请求方法为HEAD时，没有响应的Body。
            if(responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod() && what == startOffset) {
                List<String> counts = response.getHeaders().getValues("X-Result-Count");
                GroupActivity.this.count = Integer.parseInt(counts.get(0));
                String jsonStr = response.get();
                handleData(jsonStr);
            }
            //停止刷新
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            listView.onRefreshComplete();
        }
    };


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_group);
        setToolBar();
        listView= (PullToRefreshSwipeMenuListView)findViewById(R.id.listView);
        // BOTH enables pull-down to reload from the first page and pull-up to load the next one.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
        EventBus.getDefault().register(this);

    }

    /**
     * 滑动到底部时加载更多
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads more when the list holds at least four rows and its last row is visible with
            // its bottom flush with the list's bottom; for example, first 6, visible 4 and total
            // 10 give lastItem 10, which qualifies.
            final int lastItem = firstVisibleItem + visibleItemCount;
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                View view = listView.getChildAt(listView.getChildCount() - 1);
                if (listView.getBottom() == view.getBottom()) {// 当某个item部分被挡住的时候，不会触发，需注意
                    loadMore();
                }
            }
        }

    }


    private void initMenu() {
        // Each row gets two swipe buttons, edit at index 0 and delete at index 1, which the menu
        // click listener maps by index to updateMethod and deleteMethod.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC7, 0xC7, 0xCC)));
                openItem.setWidth(ScreenUtils.dp2px(activity, 85f));
                openItem.setTitle("修改");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x3b, 0x30)));
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 60f));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(13);
                deleteItem.setTitleColor(Color.WHITE);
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
                        updateMethod(position);
                        break;
                    case 1:
                        deleteMethod(position);
                        break;
                }
                return false;
            }
        });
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
                // Tapping a row opens its devices screen with the GroupBean under the
                // ActionRequest-DATA key.
                GroupBean item = (GroupBean)parent.getItemAtPosition(position);
                Intent intent = new Intent(activity,GroupDevicesActivity.class);
                intent.putExtra("ActionRequest-DATA",item);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.ic_menu),
                getString(R.string.group_manager),
                getString(R.string.group_add),null,
                visible,visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        arrays = new ArrayList<GroupBean>();
        adapter = new AdapterGroup(activity,arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        // The first load runs only after the adapter and refresh listener are attached.
        updateData();
    }

    /**
     * 刷新数据
     */
    public void updateData(){
        startOffset = 0;
        request();
    }

    /**
     * 加载数据
     */
    public void loadMore() {
        // Reuses the current startOffset, which only handleData advances, so repeated calls before
        // a reply ask for the same page.
        request();
    }

    private void request() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", limit+"");
        request.setHeader("X-Result-Offset", startOffset*limit+"");
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // startOffset doubles as the what value, so the listener can match each reply to its page.
        CallServer.getRequestInstance().add(activity, startOffset, request, httpListener, false, false);
    }

    private void handleData(String content) {
        // A reply for page 0 replaces the list; later pages append to it.
        if (startOffset == 0) {
            arrays.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            // Each object must carry id, user_id, room_name and count. A missing or mistyped key
            // throws: rows parsed before it stay in the list and startOffset is not advanced, so
            // the next load asks for the same page again.
            for (int i = 0; i < jsonArray.length(); i++) {
                GroupBean groupBean = new GroupBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                {
                    String id = jsonObject.getString("id");
                    groupBean.id = id;
                }
                {
                    String user_id = jsonObject.getString("user_id");
                    groupBean.user_id = user_id;
                }
                {
                    String room_name = jsonObject.getString("room_name");
                    groupBean.room_name = room_name;
                }
                {
                    int count = jsonObject.getInt("count");
                    groupBean.count = count;
                }
                arrays.add(groupBean);
            }
            // Only a parsed reply advances the page, so each accepted 200 reply moves the offset forward by
            // one page.
            adapter.notifyDataSetChanged();
            startOffset++;
        } catch (Exception e) {
            adapter.notifyDataSetChanged();
            toastError("数据解析失败");
        }
    }

    @Override
    protected void clickListener(View v) {
    }

    @Override
    public void leftImgClick() {
    }

    @Override
    public void rightImgClick() {
    }

    @Override
    public void rightTextClick() {
        Intent intent = new Intent(activity,GroupAddActivity.class);
        startActivity(intent);
    }

    /**
     * Holds the row of the latest edit or delete
     * action.
     */
    private int position;
    /**
     * The request carries the bean as its tag, so the reply removes that object rather than
     * whatever row sits at this position when it arrives.
     */
    private void deleteMethod(int position){
        this.position = position;
        GroupBean groupBean = arrays.get(position);
        String url = HttpServer.Group() + groupBean.id;

        request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
        request
                .setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
        request.setTag(groupBean);
        CallServer.getRequestInstance().add(activity, 0,request, deleteListener, true, true);
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            // Only 204 counts as deleted; other codes and failures leave the row in place.
            if (responseCode == 204) {
                arrays.remove(response.request().getTag());
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * Only events carrying a GroupBean with type UPDATE or ADD reload from page 0; other events
     * are ignored.
     */
    public void refresh(EventGroupUpdate eventUpdate) {
        if (eventUpdate.object instanceof GroupBean) {
            if (eventUpdate.type.equals("UPDATE")) {
                this.updateData();
            }
            if (eventUpdate.type.equals("ADD")) {
                this.updateData();
            }
        }
    }

    @Subscribe
    public void onEventGroup(EventGroupUpdate eventGroupUpdate){
        refresh(eventGroupUpdate);
    }
    @Subscribe
    public void onEventDistribute(EventDistribute eventDistribute){
        updateData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 修改数据
     */
    private void updateMethod(int position) {
        this.position = position;
        GroupBean groupBean = arrays.get(position);
        Intent intent = new Intent(activity,GroupAdd0Activity.class);
        intent.putExtra("DATA-UPDATE",true);
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = position;
        eventUpdate.object = groupBean;
        eventUpdate.type = "UPDATE";
        intent.putExtra("ROOM-DATA",eventUpdate);
        startActivity(intent);
    }
}
