/*
 * Shows the user's fences as a pull-to-refresh list that is fetched one page at a time, where each
 * row can be swiped open to show an edit action and a delete action. The first start, a pull-down
 * and an EventBus fence-created event each reset paging to page zero and call request(). A pull-up
 * or a scroll that leaves the last row flush with the bottom calls loadMore(), which sends a
 * request only when none is pending. Replies pass through httpListener to handleData, which parses
 * the JSON array into FenceBean rows, adds them to the list the adapter was built on and moves to
 * the next page. Deleting asks for confirmation, sends a DELETE and removes the row locally once
 * the server answers 204.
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
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterFenceList;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ToolBarClick so the toolbar's back arrow closes the screen and its right-hand text
 * opens FenceAddActivity, while the right image does nothing.
 */
public class FenceListActivity extends BaseActivity implements ToolBarClick {
    private PullToRefreshSwipeMenuListView listView;
    private AdapterFenceList adapter;
    private ArrayList<FenceBean> arrays;
    /**
     * Page size sent as X-Result-Limit, and also the multiplier that turns the page index into a
     * row offset.
     */
    private static final int limit = 10;
    private Request<String> request = null;
    /**
     * Index of the next page, not a row offset. After two pages have loaded it is 2, and request()
     * sends 2 * 10 = 20 as the offset. Only updateData resets it, and only a fully parsed reply
     * advances it.
     */
    private int startOffset = 0;
    /**
     * Total taken from the first X-Result-Count header value of the last successful list reply.
     */
    private int count = 0;
    /**
     * Set by request() and cleared by either listener callback. Only loadMore checks it, so a
     * refresh can start while a page load is still pending.
     */
    private boolean isLoading = false;

    private HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 reply to a non-HEAD request is parsed. Any other code is treated like a
            // failure and just ends the loading state.
            if (response.getHeaders().getResponseCode() == 200) {              //200：服务器已经成功处理了请求
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }
            // Runs for every reply code, so the next loadMore is allowed and the pull indicator is
            // dismissed.
            isLoading = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            isLoading = false;
            listView.onRefreshComplete();
        }
    };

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

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_list);
        setToolBar();//设置头部
        // Matched by the unregister call in onDestroy. While the activity is registered,
        // onEventFenceCreated reloads the list.
        EventBus.getDefault().register(this);//注册Event订阅器
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listView);//列表展示
        // BOTH enables pull-down, which reloads from page zero, and pull-up, which loads the next
        // page. Both are routed through onRefreshListener, which is set in initData.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Gives a second path to loadMore besides pull-up: reaching the bottom by scrolling.
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
        findViewById(R.id.rl_map_scan).setOnClickListener(this);//地图
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "牧场列表",
                getString(R.string.group_add), null, visible, visible, visible, gone);
        setToolbarClick(this);//设置工具栏点击事件回调
    }

    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds three items in a fixed order: index 0 is edit, index 1 is a 2dp white divider
            // and index 2 is the delete icon. onMenuItemClick depends on these indexes.
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x3B, 0x30)));
                openItem.setWidth(ScreenUtils.dp2px(activity, 85));
                openItem.setTitle("编辑");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

                // 中间间隔物, 添加分割条
                SwipeMenuItem spliteItem = new SwipeMenuItem(activity);
                spliteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0xFF, 0xFF)));
                spliteItem.setWidth(ScreenUtils.dp2px(activity, 2));
                menu.addMenuItem(spliteItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x3B, 0x30)));
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 85));
                deleteItem.setIcon(R.drawable.icon_data_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // listener item click event
        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 1 is the divider, so a tap on it falls through with no action.
                switch (index) {
                    case 0: {
                        updateMethod(position);
                        break;
                    }
                    case 2: {
                        alertDelete(position);
                        break;
                    }
                }
                return false;
            }
        });

        // set SwipeListener
        ((SwipeMenuListView) listView.getRefreshableView()).setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {}

            @Override
            public void onSwipeEnd(int position) {}
        });

        // other setting
        ((SwipeMenuListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FenceBean fenceBean = (FenceBean) parent.getItemAtPosition(position);//获取当前选中项对象
                Intent intent = new Intent(activity, FenceItemMapActivity.class);    //跳转到指定对象
                // The whole FenceBean is sent as the extra, so the map screen receives the full
                // fence and not just its id.
                intent.putExtra("[FenceItemMapActivity.class]", fenceBean);
                startActivity(intent);
            }
        });
    }

    // 刷新数据
    public void updateData() {
        // Resetting to page zero makes handleData clear the list before it adds the reply, so a
        // refresh replaces the rows instead of appending to them.
        startOffset = 0;
        request();
    }

    // 加载数据
    public void loadMore() {
        // One page at a time: the scroll listener fires again and again while the last row stays
        // flush, and startOffset only moves when a reply arrives.
        if (isLoading) {
            return;
        }
        request();
    }

    private void request() {
        isLoading = true;
        String url = HttpServer.GetFenceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // Paging and sorting travel in headers rather than in the URL. With startOffset 3 the
        // server is asked for ten rows starting at row 30.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", "" + limit);
        request.setHeader("X-Result-Offset", "" + startOffset * limit);
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private void handleData(String content) {
        if (startOffset == 0) arrays.clear();
        // A missing required field makes getString, getInt or getJSONObject throw, which ends the
        // loop. No row of the page is added, the adapter is still told (a first page has cleared
        // the list) and startOffset does not move.
        try {
            List<FenceBean> parsed = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                FenceBean fenceBean = new FenceBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                fenceBean.id = id;
                String area_name = jsonObject.getString("area_name");
                fenceBean.area_name = area_name;
                int msg_type = jsonObject.getInt("msg_type");
                fenceBean.msg_type = msg_type;
                int distance = jsonObject.getInt("distance");
                fenceBean.distance = distance;
                String type = jsonObject.getString("type");
                fenceBean.type = type;

                JSONObject point = jsonObject.getJSONObject("point");
                double lat = point.getDouble("lat");
                fenceBean.lat = lat;
                double lng = point.getDouble("lng");
                fenceBean.lng = lng;
                // devices_id is the only optional field. A fence without it keeps its devices_id
                // list unchanged.
                if (jsonObject.has("devices_id")) {
                    JSONArray devices_id = jsonObject.getJSONArray("devices_id");
                    for (int j = 0; j < devices_id.length(); j++) {
                        String did = devices_id.getString(j);
                        fenceBean.devices_id.add(did);
                    }
                }
                parsed.add(fenceBean);
            }
            arrays.addAll(parsed);
            adapter.notifyDataSetChanged();
            // Advanced only after the whole page is in, so after a failed parse the next loadMore
            // asks for the same page again.
            startOffset++;
        } catch (Exception e) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initData() {
        // arrays is the list the adapter is built on. handleData and deleteListener change it and
        // then call notifyDataSetChanged.
        arrays = new ArrayList<>();
        adapter = new AdapterFenceList(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        // The first page is requested as soon as the adapter and the refresh listener are
        // attached.
        updateData();
    }

    private void updateMethod(int position) {
        Intent intent = new Intent(activity, FenceUpdateActivity.class);
        // The swipe-menu position indexes arrays directly, and the chosen bean is sent whole to
        // the edit screen.
        intent.putExtra("[FenceUpdateActivity.calss]", arrays.get(position));
        startActivity(intent);
    }

    private void alertDelete(int position) {
        final NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                // Nothing is sent until the confirm button is pressed. Exceptions from
                // deleteMethod are printed here rather than rethrown.
                try {
                    deleteMethod(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("删除");
        dialog.setContent("确认删除？");
        dialog.setButton("确认");
        dialog.show();
    }

    /**
     * Row to remove when the DELETE reply arrives. deleteMethod sets it and deleteListener reads
     * it.
     */
    private int position;

    private void deleteMethod(int position) {
        try {
            this.position = position;
            // If the position is out of range, the exception is caught by the empty catch below
            // and no request is sent.
            FenceBean fenceBean = arrays.get(position);
            String url = HttpServer.DeleteFence(fenceBean.id);
            request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true);
        } catch (Exception e) {}
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 204 reply removes the row, which keeps the list in step with the server
            // without a reload. Other codes and failures leave the list untouched.
            if (response.getHeaders().getResponseCode() == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {}
    };

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_map_scan:
                // When the list is empty, intent stays null and the map button does nothing.
                if (arrays.size() > 0) {
                    intent = new Intent(activity, FenceMapActivity.class);
                    // The whole ArrayList is sent as the extra, so FenceMapActivity gets every
                    // fence loaded so far.
                    intent.putExtra("[FenceMapActivity.class]", arrays);
                }
                break;
        }
        if (intent != null) startActivity(intent);
    }

    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 1. 滑动到底部时listView.getBottom() == lastItemView.getBottom()
            // 2. 最后一条数据可见时firstVisibleItem + visibleItemCount == totalItemCount
            int lastItem = firstVisibleItem + visibleItemCount;
            // Lists with fewer than four rows never trigger paging. lastItem == totalItemCount
            // only means the last row is at least partly shown.
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                // The bottom check also requires the last row to sit flush with the list's bottom
                // edge before loadMore runs. Here listView is the scrolled AbsListView parameter,
                // not the field.
                if (listView.getBottom() == lastItemView.getBottom()) {
                    loadMore();
                }
            }
        }

        public void onScrollStateChanged(AbsListView listview, int scrollState) {}
    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {}

    @Override
    public void rightTextClick() {
        Intent intent = new Intent(activity, FenceAddActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventFenceCreated(EventFenceCreated event) {
        updateData();
    }
}
