/*
 * Shows a paged list of devices that belong to no group, loaded ten at a time from the server. A
 * pull-down or a device-assignment event reloads from the first page, while a pull-up or scrolling
 * to the bottom asks for the next page. request() sends the call, and httpListener hands the body
 * to handleData. handleData fills the shared list and advances the page counter. A left swipe on a
 * row opens the assignment screen, and a tap opens a detail screen chosen by the device's
 * coordinates.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamel;
import com.brivoro.cattle.ui.impl.ToolBarClick;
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
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.StatusBarUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 未分组设备列表
 */

public class GroupUnbindActivity extends BaseActivity implements ToolBarClick {

    /**
     * The adapter is built on this same list instance, so handleData only needs to change it and
     * call notifyDataSetChanged for the rows to update.
     */
    private ArrayList<DeviceBean> arrays;
    private AdapterAnimalCamel adapter;

    private PullToRefreshSwipeMenuListView listView;
    private Request<String> request = null;

    /**
     * Page size, sent as the x-result-limit header and used to turn the page counter into a row
     * offset.
     */
    private static final int limit = 10;
    /**
     * Counts pages already loaded, not rows; request() multiplies it by limit and handleData
     * advances it after each parsed page.
     */
    private int startOffset = 0;
    /**
     * Set in request() and cleared in both listener callbacks, but only loadMore checks it;
     * updateData always sends a new request.
     */
    private boolean isLoading = false;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_device);
        // Registration is paired with the unregister in onDestroy so that onEventDistribute only
        // receives events while the screen exists.
        EventBus.getDefault().register(this);
        setToolBar();
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listView);
        listView.setOrientation(LinearLayout.VERTICAL);
        // BOTH turns on pull-down and pull-up, which onRefreshListener maps to updateData and
        // loadMore.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "未分组", "", null,
                visible, visible, gone, invisible);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    protected void initData() {
        // Uses listView, so it relies on initView having already found the view.
        arrays = new ArrayList<>();
        adapter = new AdapterAnimalCamel(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        updateData();
    }

    /**
     * 侧滑
     */
    private void initMenu() {
        // The creator adds a single item, so index 0 is the only case onMenuItemClick can see.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xC9)));
                openItem.setWidth(ScreenUtils.dp2px(activity, 85));
                openItem.setTitle("分配");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };

        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        updateMethod(position);
                        break;
                }
                return false;
            }
        });

        ((SwipeMenuListView) listView.getRefreshableView()).setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        ((SwipeMenuListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Devices with either coordinate equal to 200 or 0 open AnimalInfoMapNoActivity,
                // and all others open AnimalInfoMapActivity.
                DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);
                Intent intent;
                if (deviceBean.latitude == 200 || deviceBean.longitude == 200 ||
                        deviceBean.latitude == 0 || deviceBean.longitude == 0) {
                    intent = new Intent(activity, AnimalInfoMapNoActivity.class);
                } else {
                    intent = new Intent(activity, AnimalInfoMapActivity.class);
                }
                // Both targets get the device under the "ActionRequest-DATA" extra, the same key
                // that updateMethod uses.
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
            }
        });
    }

    /**
     * 分配APP设备
     *
     * @param position
     */
    private void updateMethod(int position) {
        // Looks up the swiped row in the adapter using the position from the menu callback, then
        // passes it to the assignment screen.
        DeviceBean deviceBean = (DeviceBean) adapter.getItem(position);
        Intent intent = new Intent(activity, DeviceDistributeActivity.class);
        intent.putExtra("ActionRequest-DATA", deviceBean);
        startActivity(intent);
    }

    @Subscribe
    public void onEventDistribute(EventDistribute event) {
        // Any EventDistribute posted while this screen is registered reloads from the first page,
        // so the list reflects the new grouping.
        updateData();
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

    /**
     * 请求
     */
    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            updateData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // 一次查询10个
            loadMore();
        }
    };

    /**
     * 更新数据
     */
    public void updateData() {
        // Resetting to 0 makes the offset header 0 and makes handleData clear the old rows before
        // it adds new ones.
        startOffset = 0;
        request();
    }

    /**
     * 加载更多
     */
    public void loadMore() {
        // onScroll can fire many times while the bottom stays visible, so this check keeps a
        // second page request from starting while one is in flight.
        if (isLoading) {
            return;
        }
        request();
    }

    private void request() {
        isLoading = true;
        // Shows the request time on the pull-to-refresh loading header.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-limit", "" + limit);
        // The offset is a row count: after two pages startOffset is 2, so the header is "20" and
        // the server returns rows 21–30.
        request.setHeader("x-result-offset", "" + startOffset * limit);
        request.setHeader("x-result-sort", "-updated_at");
        // The response comes back through httpListener, which parses it and clears isLoading.
        CallServer.getRequestInstance().add(this, 0, request, httpListener, false, false);
    }

    HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                // HEAD responses have no body, so only other methods are parsed.
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleData(jsonSTr);
                }
            } else {
                // For any status other than 200, the body's "message" field is shown if present,
                // and "获取失败" is shown otherwise.
                String jsonSTr = response.get();
                JSONObject jsonObject = JSON.j().baseparse(jsonSTr);
                String msg = "获取失败";
                try {
                    msg = jsonObject.optString("message", msg);
                } catch (Exception e) {
                    msg = "获取失败";
                }
                toastError(msg);
            }
            // Both the success and error branches end here, so the loading flag is cleared and the
            // pull indicator stops whatever the status code.
            isLoading = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            isLoading = false;
            listView.onRefreshComplete();
        }

    };

    private void handleData(String content) {
        // Page 0 means a full reload, so earlier rows are dropped. Later pages are appended.
        if (startOffset == 0) {
            arrays.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                // Entries that JSONUtils cannot turn into a device are skipped and do not count
                // against the page.
                if (deviceBean != null) {
                    arrays.add(deviceBean);
                }
            }
            adapter.notifyDataSetChanged();
            // Only reached when the whole array parsed. After an exception the counter stays put,
            // so the next loadMore asks for the same offset again.
            startOffset++;
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * 加载更多Listview的滚动监听器
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView listView,
                             int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //最后一个显示在屏幕中
            boolean isLastItemVisible = ((firstVisibleItem + visibleItemCount) == totalItemCount);
            if (isLastItemVisible) {
                // Lists with fewer than 4 rows never trigger loading from scrolling; pull-up still
                // does.
                if (totalItemCount >= 4) {
                    View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                    // Requires the last row's bottom edge to line up with the list's bottom, so a
                    // partly visible last row does not load yet.
                    if (listView.getBottom() == lastItemView.getBottom()) {
                        loadMore();
                    }
                }
            }
        }
    }

}
