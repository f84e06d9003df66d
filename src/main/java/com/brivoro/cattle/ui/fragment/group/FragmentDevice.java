/*
 * Shows a paged, pull-to-refresh list of devices and opens a map or no-map screen for a tapped
 * row. updateData resets startOffset to zero and loadMore keeps it; both call request, which
 * replaces the request field with a new GET carrying auth, limit, offset and sort headers.
 * httpListener ignores any response whose request is no longer the one in that field, so only the
 * latest call changes the list. handleData clears the list when startOffset is zero, appends the
 * parsed page and moves startOffset forward, and the scroll listener loads more at the bottom only
 * while loading is false.
 */
package com.brivoro.cattle.ui.fragment.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterDevice;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FragmentDevice extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Page size; X-Result-Offset is startOffset times this, so page 3 starts at item 30.
     */
    private static final int limit = 10;
    private PullToRefreshSwipeMenuListView listView;
    private AdapterDevice adapter;
    private ArrayList<DeviceBean> arrays;
    private View mView;

    /**
     * The request currently awaited; httpListener discards responses for any other request.
     */
    private Request<String> request = null;
    /**
     * Set when a request is queued and cleared only by a response to the current request; only the
     * scroll listener checks it.
     */
    private boolean loading = false;

    /**
     * Next page index; it advances only after a non-empty page parses.
     */
    private int startOffset = 0;
    private int count = 0;

    /**
     * 下拉刷新、上拉加载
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

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_animal_device, container, false);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setOrientation(LinearLayout.VERTICAL);
        listView.setMode(PullToRefreshBase.Mode.BOTH);//下拉刷新  上拉加载
        // Bottom-of-list scrolling pages like a pull-up, through the same loadMore.
        listView.setOnScrollListener(new OnScrollListenerImple());
        return mView;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        arrays = new ArrayList<>();
        adapter = new AdapterDevice(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(this);
        updateData();
    }

    /**
     * 更新
     */
    public void updateData() {
        // With startOffset at zero, handleData clears arrays when the response lands, so the old
        // rows stay on screen until the fresh page replaces them.
        startOffset = 0;
        request();
    }

    /**
     * 加载
     */
    public void loadMore() {
        // No loading check here: a pull-up during a pending call sends a new request for the same
        // page, and only the newer response is applied.
        request();
    }

    private void request() {
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        String url = HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        loading = true;
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", String.valueOf(limit));
        request.setHeader("X-Result-Offset", String.valueOf(startOffset * limit));
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // what is always 0 here; pages are told apart by startOffset, not by what.
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Example: a pull-down during a load-more replaces request, so the older load-more
            // response returns here instead of appending a stale page after the reset.
            if (response.request() != request) {
                return;
            }
            loading = false;
            // Other status codes and HEAD requests leave the list untouched but still stop the
            // refresh indicator.
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> counts = response.getHeaders().getValues("X-Result-Count");
                count = Integer.parseInt(counts.get(0));
                // A count of 0 empties the list on a pull-down refresh.
                if (count != 0) {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                } else if (startOffset == 0) {
                    arrays.clear();
                    adapter.notifyDataSetChanged();
                }
            }
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A stale failure also returns early, leaving loading as the current request set it.
            if (response.request() != request) {
                return;
            }
            loading = false;
            listView.onRefreshComplete();
        }
    };

    private void handleData(String content) {
        // Clearing before parsing makes page zero replace the list; if parsing then fails, the
        // list stays empty until a later page parses.
        if (startOffset == 0) {
            arrays.clear();
            adapter.notifyDataSetChanged();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            // An empty page lies past the end: the page stays, and the list isn't laid out again,
            // so its scroll listener asks for no further page.
            if (jsonArray.length() == 0) {
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonArray.getJSONObject(i));
                if (deviceBean != null) {
                    // Rows getAnimalDevice can't map are dropped, and arrays.contains keeps a row
                    // from being listed twice.
                    if (!arrays.contains(deviceBean))
                        arrays.add(deviceBean);
                }
            }
            adapter.notifyDataSetChanged();
            // Counts pages fetched, so a page made up only of rows already listed still advances
            // to the next offset.
            startOffset++;
        } catch (Exception e) {
            // startOffset is not advanced here, so the next loadMore retries the same page.
            Log.e("FragmentDevice", "device list parse failed", e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        DeviceBean deviceBean = (DeviceBean) adapterView.getItemAtPosition(i);

        // 根据数值来定义是否跳转至有坐标界面还是无坐标界面；
        Intent intent;
        // Any coordinate equal to 0.0 or 200.0 sends the row to AnimalInfoMapNoActivity; all four
        // checks must pass for the map screen.
        if (deviceBean.latitude != 200.0 && deviceBean.longitude != 200.0 &&
                deviceBean.latitude != 0.0 && deviceBean.longitude != 0.0)
            intent = new Intent(activity, AnimalInfoMapActivity.class);
        else
            intent = new Intent(activity, AnimalInfoMapNoActivity.class);
        intent.putExtra("ActionRequest-DATA", deviceBean);
        startActivity(intent);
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
     * 滚动翻页
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            int lastItem = firstVisibleItem + visibleItemCount;
            // Needs at least 4 rows with the last row on screen, e.g. first 6 with 4 visible
            // reaches total 10.
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                /** 判断是否到了滚动的最下面 */
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                // Unlike a pull-up, this path waits for the current request to finish, so repeated
                // onScroll calls at the bottom send only one request.
                if (!loading && listView.getBottom() == lastItemView.getBottom()) {
                    loadMore();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }
    }
}
