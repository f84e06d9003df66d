/*
 * Shows a paged, pull-to-refresh list of devices, opens a map or no-map screen for a tapped row,
 * and opens an edit screen from a row's swipe menu. A pull-down calls updateData, which resets the
 * page index to zero. A pull-up, or scrolling to the bottom, calls loadMore. Both go through
 * request, which sends one GET per page with auth, limit, offset and sort headers, passing the
 * page index as the what code. httpListener reads the count header, clears arrays when the page
 * index was zero and hands the body to handleData, which appends new rows and advances
 * startOffset.
 */
package com.brivoro.cattle.ui.fragment.group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.brivoro.cattle.ui.activity.BioEditActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamel;
import com.brivoro.cattle.utils.DateTimeUtils;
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

import org.json.JSONArray;

/**
 * 牲畜列表
 */

public class FragmentAnimals extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Page size: sent as X-Result-Limit and multiplied by startOffset to give X-Result-Offset.
     */
    private static final int limit = 10;
    private PullToRefreshSwipeMenuListView listView;
    private AdapterAnimalCamel adapter;
    private ArrayList<DeviceBean> arrays;
    private View mView;

    private Request<String> request = null;
    /**
     * True from the moment a request is queued until onSucceed or onFailed runs; loadMore returns
     * early while it is set.
     */
    private boolean loading = false;

    /**
     * Index of the next page to fetch, not an item offset; it goes up by one only after a
     * non-empty page parses, so a failed or empty response leaves it in place.
     */
    private int startOffset = 0;
    private int count = 0;
    private int position;
    /**
     * Empty-state view, shown instead of the list when the first page after updateData reports a
     * count of zero.
     */
    private LinearLayout ll_no;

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
        ll_no = (LinearLayout) mView.findViewById(R.id.ll_no);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setOrientation(LinearLayout.VERTICAL);
        listView.setMode(PullToRefreshBase.Mode.BOTH);//下拉刷新  上拉加载
        // Scrolling to the bottom also reaches loadMore, so paging works without a pull-up
        // gesture.
        listView.setOnScrollListener(new OnScrollListenerImple());

        // Must run after listView is assigned, since initMenu configures the SwipeMenuListView
        // inside it.
        initMenu();
        return mView;
    }

    /**
     * Gives each row one swipe-out 编辑 button, 85 dp wide, gray with white 13-size text; tapping it
     * hands the row position to updateMethod.
     */
    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xC9)));
                openItem.setWidth(ScreenUtils.dp2px(activity, 85.0F));
                openItem.setTitle("编辑");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };

        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only item create adds, the edit button; any other index does
                // nothing.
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

            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });
    }

    /**
     * Looks the device up in arrays by the menu's row position and opens BioEditActivity with it
     * under the same ActionRequest-DATA key the item click uses, plus false under the
     * [BioEditActivity.class] key.
     */
    private void updateMethod(int position) {
        this.position = position;
        DeviceBean device = arrays.get(position);

        Intent intent = new Intent(activity, BioEditActivity.class);
        intent.putExtra("ActionRequest-DATA", device);
        intent.putExtra("[BioEditActivity.class]", false);
        startActivity(intent);
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // arrays is handed to the adapter; handleData later fills arrays and calls
        // notifyDataSetChanged to redraw.
        arrays = new ArrayList<>();
        adapter = new AdapterAnimalCamel(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(this);
        // The first page is requested as soon as the view is set up, not from lazyLoad.
        updateData();
    }

    /**
     * Set by updateData and cleared when a page with a nonzero count arrives; while set, a zero
     * count shows ll_no instead of the list.
     */
    private boolean isFirst = true;
    /**
     * 更新
     */
    public void updateData() {
        isFirst = true;
        startOffset = 0;
        // Page zero goes out with what = 0, which tells onSucceed to clear arrays before the fresh
        // page is added.
        request(startOffset);
    }

    /**
     * 加载
     */
    public void loadMore() {
        // onScroll may call this repeatedly while the list sits at the bottom, and this check
        // keeps those calls to one pending request.
        if (loading) {
            return;
        }
        // Passing startOffset as what means a load-more issued while page zero has never parsed
        // still clears the list, as a refresh does.
        request(startOffset);
    }

    private void request(int what) {
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        String url = HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", String.valueOf(limit));
        // Offset in items: page 2 with limit 10 sends 20, asking for items 21 to 30.
        request.setHeader("X-Result-Offset", String.valueOf(startOffset * limit));
        request.setHeader("X-Result-Sort", "-updated_at");
        // Set before queueing, so a loadMore arriving during the call is dropped.
        loading = true;
        CallServer.getRequestInstance().add(activity, what, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            loading = false;
            // Non-200 responses and HEAD requests skip all list handling but still reach
            // onRefreshComplete below.
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> counts = response.getHeaders().getValues("X-Result-Count");
                count = Integer.parseInt(counts.get(0));
                if (count != 0) {
                    String jsonStr = response.get();
                    // what holds the page index the request was sent with, so 0 marks a refresh
                    // whose rows replace the current list.
                    if (what == 0) {
                        arrays.clear();
                    }
                    handleData(jsonStr);
                    ll_no.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    isFirst = false;
                } else if (isFirst) {
                    ll_no.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    isFirst = false;
                }
            }
            // Called for every success callback, whatever the status, so the pull header or footer
            // stops spinning.
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            loading = false;
            listView.onRefreshComplete();
        }
    };

    /**
     * Any parse error is caught and ignored, so startOffset stays put and the next load asks for
     * the same page again.
     */
    private void handleData(String content) {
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
                    // Rows getAnimalDevice can't map are skipped, and a row arrays.contains
                    // already reports is not added twice.
                    if (!arrays.contains(deviceBean))
                        arrays.add(deviceBean);
                }
            }
            adapter.notifyDataSetChanged();
            // Counts pages received, not rows kept: a page of 10 that were all already listed
            // still moves on to the next page.
            startOffset++;
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        DeviceBean deviceBean = (DeviceBean) adapterView.getItemAtPosition(i);
        Intent intent;
        // The map screen opens only when neither coordinate is 0.0 or 200.0; any one of those four
        // matches picks AnimalInfoMapNoActivity.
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

    /** 滚动翻页 */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            int lastItem = firstVisibleItem + visibleItemCount;
            // A list of fewer than 4 rows never pages this way; otherwise the last row must be on
            // screen, e.g. first 6 plus 4 visible reaches total 10.
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                /** 判断是否到了滚动的最下面 */
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                // The last child's bottom must match the list's bottom exactly before another page
                // is asked for.
                if (listView.getBottom() == lastItemView.getBottom()) {
                    loadMore();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }
    }
}
