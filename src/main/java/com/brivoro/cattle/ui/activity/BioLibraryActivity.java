/*
 * Shows the bio records as a paged, pull-to-refresh list where a row can be swiped to delete it.
 * updateData resets the page index and loadMore keeps it, and both go through request. The reply
 * reaches httpListener, which hands the JSON array to handleData; handleData appends the rows,
 * clearing the list first on page 0, and then advances startOffset. The scroll listener asks for
 * the next page only while no request is in flight and fewer rows are held than the server's
 * X-Result-Count. A delete stores the row index in position before the DELETE call, so
 * deleteListener can drop that row when the reply is 204.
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
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventBio;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterBio;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.app.ScreenUtils;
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
import org.json.JSONObject;

/**
 * Implements the toolbar callbacks and AdapterBio.IChoseBio, but choose is empty here because the
 * adapter is built with a null listener in initData.
 */
public class BioLibraryActivity extends BaseActivity implements ToolBarClick,
        AdapterBio.IChoseBio {
    /**
     * Page size sent as X-Result-Limit. The offset header is startOffset times this value, so
     * startOffset counts pages, not rows.
     */
    private static final int limit = 10;
    private PullToRefreshSwipeMenuListView listView;
    private ArrayList<BioBean> arrays = null;
    /**
     * Index of the next page to request. updateData resets it to 0, and handleData increments it
     * only after a whole page has parsed; after two good pages it is 2, so the next request sends
     * offset 20.
     */
    private int startOffset = 0;
    /**
     * Total row count the server gave in X-Result-Count on the latest list reply; onScroll stops
     * paging once arrays holds this many rows.
     */
    private int count;
    /**
     * True while a list request is in flight, so scrolling does not send the same page again.
     */
    private boolean loading = false;
    /**
     * Holds the last request built, whether a list GET or a delete; each call replaces it.
     */
    private Request<String> request;
    private AdapterBio adapter;
    /**
     * Row index of the pending delete, saved by deleteMethod because the HTTP callback receives no
     * row index, and read by deleteListener when the reply arrives.
     */
    private int position = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bio_library);
        setToolBar();

        // Registered here and unregistered in onDestroy, so EventBio and EventDeviceUpdate reload
        // the list while this screen exists.
        EventBus.getDefault().register(this);

        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listView);
        // Only pull-down is enabled; further pages are loaded by OnScrollListenerImple when the
        // bottom is reached rather than by a pull-up gesture.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
    }


    private void initMenu() {
        // Every row gets the same single red delete action, which is why the click listener below
        // only handles index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xff, 0x3B,
                        0x30)));
                // set item width
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 60));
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
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);

        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only item the creator adds; it opens a confirmation dialog
                // instead of deleting at once.
                switch (index) {
                    case 0:
                        alertDelete(position);
                        break;
                }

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
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Opens the editor keyed by the row's device_id, not the bio's own id, wrapped in
                // a DeviceBean that has only id set.
                BioBean bioBean = (BioBean) parent.getItemAtPosition(position);
                String id_ = bioBean.device_id;
                Intent intent = new Intent(activity, BioEditActivity.class);
                DeviceBean deviceBean = new DeviceBean();
                deviceBean.id = id_;
                intent.putExtra("ActionRequest-DATA", deviceBean);

                intent.putExtra("[BioEditActivity.class]", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows a confirm dialog in which only clickConfirm sends the delete; any exception from
     * deleteMethod is printed rather than thrown.
     */
    private void alertDelete(final int position) {
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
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
     * Sends a DELETE for the bio at position with the auth token. The row stays in the list until
     * deleteListener sees a 204 reply.
     */
    private void deleteMethod(int position) {
        this.position = position;
        BioBean bioBean = arrays.get(position);

        String url = HttpServer.DeleteBio(bioBean.id);
        request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true);
    }


    /**
     * On 204 it removes the stored row and refreshes the adapter; any other status or a failure
     * leaves the list unchanged.
     */
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    @Override
    protected void initToolBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "生物数据库", "",
                null, visible, visible, gone, gone);

        setToolbarClick(this);
    }

    /**
     * Creates the backing list and adapter, then loads page 0. It uses listView, so initView must
     * have run first.
     */
    @Override
    protected void initData() {
        arrays = new ArrayList<BioBean>();
        adapter = new AdapterBio(activity, arrays, null);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        updateData();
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


    /**
     * Reloads from the first page; when the reply arrives, handleData clears the old rows because
     * startOffset is 0.
     */
    public void updateData() {
        startOffset = 0;
        request();
    }

    /**
     * Requests the page at the current startOffset without resetting it.
     */
    public void loadMore() {
        request();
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
        Intent intent = new Intent(activity, AddBioActivity.class);
        startActivity(intent);
    }

    /**
     * Both events rerun updateData, so changes made on other screens show up here starting again
     * from page 0.
     */
    @Subscribe()
    public void OnEventBio(EventBio eventBio) {
        updateData();
    }

    @Subscribe()
    public void OnEventDeviceUpdate(EventDeviceUpdate eventBio) {
        updateData();
    }

    /**
     * Updates the pull header's last-updated label, then builds a GET with paging headers from
     * limit and startOffset, a sort header and the auth token. loading is set before the request
     * is queued so onScroll cannot send the same page twice.
     */
    private void request() {
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils
                .getListTime());
        String url = HttpServer.GetListBios();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Result-Limit", limit + "");
        request.setHeader("X-Result-Offset", (startOffset * limit) + "");
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        loading = true;
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }


    /**
     * Parses only 200 replies to non-HEAD requests, reading the server total from X-Result-Count
     * before the body goes to handleData. A success with any status and a failure both clear
     * loading and end the refresh animation, so paging can resume.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }
            loading = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            loading = false;
            listView.onRefreshComplete();
        }
    };


    private class OnScrollListenerImple implements
            AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // lastItem equals totalItemCount once the last adapter row is on screen; for example,
            // first 6 with 4 visible and 10 in total gives 10.
            int lastItem = firstVisibleItem + visibleItemCount;
            // With fewer than 4 items in total, scrolling never loads more.
            if (totalItemCount >= 4) {
                if (lastItem == totalItemCount && !loading && arrays.size() < count) {
                    // Also requires the last child's bottom edge to meet the list's bottom, so a
                    // partly shown last row does not trigger a load yet.
                    View lastView = listView.getChildAt(listView.getChildCount() - 1);
                    if (listView.getBottom() == lastView.getBottom()) {
                        loadMore();
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }
    }


    /**
     * Turns the JSON array into BioBean rows and adds them to arrays, which also backs the
     * adapter.
     */
    private void handleData(String content) {
        try {
            // Page 0 is a refresh, so the old rows are removed before the new ones are added;
            // later pages append.
            if (startOffset == 0) {
                arrays.clear();
            }
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                BioBean bioBean = new BioBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // "id" is required. A missing id throws, the rows already added stay and are
                // shown, and the page increment below is skipped, so the next loadMore asks for
                // the same offset again.
                String id = jsonObject.getString("id");
                bioBean.id = id;
                String device_id = "";
                // Each has check keeps the default set just above when a key is absent; for
                // example, a missing gender stays -4 and a missing weight stays 0.
                if (jsonObject.has("device_id")) {
                    device_id = jsonObject.getString("device_id");
                }
                bioBean.device_id = device_id;
                String uuid = "";
                if (jsonObject.has("uuid")) {
                    uuid = jsonObject.getString("uuid");
                }
                bioBean.uuid = uuid;
                String nickname = "";
                if (jsonObject.has("nickname")) {
                    nickname = jsonObject.getString("nickname");
                }
                bioBean.nickname = nickname;
                String birth_date = "";
                if (jsonObject.has("birth_date")) {
                    birth_date = jsonObject.optString("birth_date");
                }
                bioBean.birth_date = birth_date;
                int gender = -4;
                if (jsonObject.has("gender")) {
                    gender = jsonObject.optInt("gender");
                }
                bioBean.gender = gender;
                int weight = 0;
                if (jsonObject.has("weight")) {
                    weight = jsonObject.optInt("weight");
                }
                bioBean.weight = weight;
                int height = 0;
                if (jsonObject.has("height")) {
                    height = jsonObject.optInt("height");
                }
                bioBean.height = height;
                int bust = 0;
                if (jsonObject.has("bust")) {
                    bust = jsonObject.optInt("bust");
                }
                bioBean.bust = bust;
                int cannon = 0;
                if (jsonObject.has("cannon")) {
                    cannon = jsonObject.optInt("cannon");
                }
                bioBean.cannon = cannon;
                String coat_color = "";
                if (jsonObject.has("coat_color")) {
                    coat_color = jsonObject.optString("coat_color");
                }
                bioBean.coat_color = coat_color;
                String description = "";
                if (jsonObject.has("description")) {
                    description = jsonObject.optString("description");
                }
                bioBean.description = description;
                int mark = 0;
                if (jsonObject.has("mark")) {
                    mark = jsonObject.optInt("mark");
                }
                bioBean.mark = mark;
                arrays.add(bioBean);

            }
            // The page counter moves only after every row of the page was added.
            adapter.notifyDataSetChanged();
            startOffset++;
        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void choose() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
