/*
 * Shows the devices assigned to one user, loaded ten at a time, and lets each row be opened,
 * reassigned or deleted. The user arrives in the ActionRequest-DATA extra, and every request
 * builds its URL from that user's id. Paging uses the same page-counter scheme as
 * UserAddDeviceActivity. Scroll-triggered loads here are also gated by the loading flag and by the
 * total taken from the X-Result-Count header. A swipe menu opens DistributionDeviceUserActivity or
 * sends a DELETE, and the toolbar action opens UserAddDeviceActivity. Three EventBus subscriptions
 * reload the list from page 0.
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
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterDeviceGroup;
import com.brivoro.cattle.ui.impl.ToolBarClick;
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserDevicesActivity extends BaseActivity implements ToolBarClick {

    private Request<String> request = null;
    private ArrayList<DeviceBean> arrays;
    private PullToRefreshSwipeMenuListView listView;
    private AdapterDeviceGroup adapter;
    private int startOffset = 0;
    private static final int limit = 10;
    private UserBean userBean;
    /**
     * Total rows on the server, read from X-Result-Count on every 200 GET reply. It stays 0 until
     * the first reply, which keeps scroll loading off until then.
     */
    private int count = 0;
    /**
     * Row of the pending delete; deleteMethod sets it and deleteListener reads it when the reply
     * arrives, so a later delete overwrites it.
     */
    private int position;
    /**
     * True from request() until either httpListener callback; the scroll listener checks it so
     * page loads do not stack.
     */
    private boolean loading = false;

    /**
     * Any EventDeviceUpdate reloads the list from page 0.
     */
    @Subscribe
    public void onEventDeviceUpdate(EventDeviceUpdate eventDeviceUpdate) {
        updateData();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_device);
        setToolBar();
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listView);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();

        //注册事件
        EventBus.getDefault().register(this);
    }

    private void initMenu() {
        // Every row gets the same two items, and the order they are added fixes the index values
        // handled in the click listener: 0 for the first item and 1 for the second.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        activity);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC7, 0xC7,
                        0xCC)));
                // set item width
                openItem.setWidth(ScreenUtils.dp2px(activity,85));
                // set item title
                openItem.setTitle("重分配");
                // set item title fontsize
                openItem.setTitleSize(13);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                        0x3B, 0x30)));
                // set item width
                deleteItem.setWidth(ScreenUtils.dp2px(activity,60));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(13);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator


        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);


        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);

// step 2. listener item click event
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the item's place in the order added in create(). position is passed
                // straight to adapter.getItem or arrays.get, so it is taken as an index into the
                // data list.
                switch (index) {
                    case 0:
                        // open
                        updateMethod(position);

                        break;
                    case 1:
                        // delete
                        deleteMethod(position);

                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

// set SwipeListener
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
                // Resolves the row through the AdapterView and hands the DeviceBean to
                // DeviceInfoActivity under the same extra key this screen reads its user from.
                DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(activity, DeviceInfoActivity.class);
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
            }
        });
    }

    /**
     * Only opens the reassignment screen with the device; nothing in this method changes the list.
     */
    private void updateMethod(final int position) {
        DeviceBean deviceBean = (DeviceBean) adapter.getItem(position);
        Intent intent = new Intent(activity, DistributionDeviceUserActivity.class);
        intent.putExtra("ActionRequest-DATA", deviceBean);
        startActivity(intent);
    }

    private void deleteMethod(int position) {
        // Any exception thrown before the add call, such as an out-of-range position or a missing
        // user, is caught and no request is sent.
        try {
            // Saved before the request so deleteListener knows which row to drop.
            this.position = position;
            DeviceBean deviceBean = arrays.get(position);
            // The URL carries the user id and the body names one device, as {"id":[deviceId]}, so
            // each call removes a single device.
            String url = HttpServer.DelDevicesFromUser(userBean.id);
            this.request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(deviceBean.id);

            JSONArray jsonArray = new JSONArray(ids);
            JSONObject jsonObjectAll = new JSONObject();
            jsonObjectAll.put("id", jsonArray);
            String data = jsonObjectAll.toString();
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            // Uses what value 0, as the page loads do; replies are routed by the listener passed
            // here, not by this value.
            CallServer.getRequestInstance().add(activity, 0,
                    this.request, deleteListener, true, true);
        } catch (Exception ex) {

        }
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 204 drops the row. The list then reloads from page 0 so the page counter
            // and the server offsets match the remaining rows.
            if (response.getHeaders().getResponseCode() == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
                updateData();
            }
        }

        // On a failed delete the row stays in place and no message is shown.
        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    @Override
    protected void initToolBar() {

        // The right-hand text action leads to rightTextClick, which opens the add screen.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "所有设备",
                getString(R.string.group_add), null, visible, visible, visible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {


        // List setup and the first load run only when the caller supplied the user; without it
        // arrays, adapter and userBean stay null.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            userBean = (UserBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            arrays = new ArrayList<>();
            adapter = new AdapterDeviceGroup(
                    activity, arrays);
            listView.setAdapter(adapter);
            listView.setOnRefreshListener(onRefreshListener);
            updateData();
        }


    }

    @Override
    protected void clickListener(View v) {

    }

    /**
     * Pull-up calls loadMore directly, without the loading and count checks that the scroll
     * listener applies.
     */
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
        // Page 0 makes handleData clear the list before adding the reply's rows.
        startOffset = 0;
        request();
    }

    public void loadMore() {
        request();
    }


    private void request() {

        // Set before the request goes out and cleared in both httpListener callbacks.
        loading = true;
        String url = HttpServer.DevicesByIUser(userBean.id);

        this.request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", limit + "");
        // Row offset is page times 10, so page 3 asks for rows starting at 30.
        request.setHeader("X-Result-Offset", (startOffset * limit) + "");
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // Every page uses what value 0, so, unlike UserAddDeviceActivity, no check ties a reply to
        // the current page.
        CallServer.getRequestInstance().add(activity, 0,
                request, httpListener, false, false);

    }


    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {

            if (response.getHeaders().getResponseCode() == 200) {

                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    // count is refreshed on every 200 GET reply, so the paging limit follows rows
                    // added or removed on the server.
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);

                }
            }

            // Cleared after any success callback, including non-200 codes, so the scroll listener
            // can try again.
            loading = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            loading = false;
            listView.onRefreshComplete();
        }
    };


    private void handleData(String content) {
        // Only a page-0 reply clears the old rows; later pages append.
        if (startOffset == 0) {
            arrays.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean != null)
                    arrays.add(deviceBean);
            }


            adapter.notifyDataSetChanged();
            // Advanced only after a full parse. A parse error is ignored without a message and
            // leaves the counter on the same page.
            startOffset++;
        } catch (Exception ex) {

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
        // Passes the user and the ADDDEVICE flag. That screen posts an EventGroupUpdate after
        // adding, which onEventGroupUpdate turns into a reload.
        addMethod();
    }

    private void addMethod() {
        Intent intent = new Intent(activity, UserAddDeviceActivity.class);
        intent.putExtra("ActionRequest-DATA", userBean);
        intent.putExtra(UserAddDeviceActivity.ADDDEVICE, "true");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView. EventBus keeps registered subscribers
        // referenced, so leaving this out would keep sending reload events to a destroyed screen.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventDistribute(EventDistribute eventDistribute) {
        updateData();
    }

    /**
     * Posted by UserAddDeviceActivity.updateHandle after an add or an empty confirm; reloads from
     * page 0.
     */
    @Subscribe
    public void onEventGroupUpdate(EventGroupUpdate eventGroupUpdate) {
        updateData();
    }


    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //当前页面最后一个可见的item的position
            int lastItem = firstVisibleItem + visibleItemCount;
            // Besides the bottom-edge test, a load starts only when none is running and fewer rows
            // are held than count. With count 23, pages at offsets 0, 10 and 20 load, and then 23
            // rows stop further scroll loads.
            if (totalItemCount >= 4)
                //滚动到底部
                if (lastItem == totalItemCount) {
                    View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                    if (listView.getBottom() == lastItemView.getBottom() && !loading && arrays.size() < count) {
                        loadMore();
                    }
                }
        }
    }

}
