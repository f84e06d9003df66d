/*
 * Shows a server-backed list of FenceBean rows, ten per page, with pull-to-refresh at both ends,
 * loading on scroll to the end, and a swipe menu to edit or delete a row. updateData restarts from
 * page zero and loadMore continues from startOffset. Both go through request, whose replies reach
 * httpListener and then handleData, which appends rows and advances startOffset only after a whole
 * page parses. A confirmed delete that gets a 204 removes the row and posts EventFenceCreated,
 * which this fragment subscribes to itself and answers with a full reload. initData needs listView
 * from initView, and its EventBus registration is dropped in onDestroyView.
 */
package com.brivoro.cattle.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.FenceAddStep1Activity;
import com.brivoro.cattle.ui.activity.FenceEditorMainActivity;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.FenceMapDetailActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.AdapterFenceList;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class FenceFragment extends BaseToolbarFragment implements ToolBarClick {
    private AdapterFenceList adapter;
    private View mView;
    /**
     * Rows given to the adapter in initData; each add, clear or remove here is followed by
     * notifyDataSetChanged before it shows.
     */
    private ArrayList<FenceBean> arrays;
    private PullToRefreshSwipeMenuListView listView;
    private static final int limit = 10;
    /**
     * Holds the most recently built request, list or delete; each new call overwrites it.
     */
    private Request<String> request = null;
    /**
     * Zero-based page index, not a row count: request multiplies it by limit, so 2 sends offset
     * 20. updateData resets it and handleData advances it.
     */
    private int startOffset = 0;
    /**
     * Total from the X-Result-Count header of the last 200 list reply; only its zero case changes
     * what is shown.
     */
    private int count = 0;
    /**
     * Row index of the pending delete, stored by deleteMethod so deleteListener can remove it on a
     * 204.
     */
    private int position;
    /**
     * Empty-state view, shown in place of the list when a page-zero reply reports a count of zero.
     */
    private LinearLayout ll_no;

    /**
     * Pull-down restarts paging from page zero; pull-up takes the same guarded path as scrolling
     * to the end.
     */
    private PullToRefreshBase.OnRefreshListener2 onRefreshListener =
            new PullToRefreshBase.OnRefreshListener2() {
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
     * Only 204 and 403 replies are acted on: 204 drops the stored row locally and then triggers a
     * reload, and 403 shows an error toast.
     */
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
                // The posted event reaches onEventFenceCreated in this same fragment, which
                // reloads from page zero so later offsets match the server after the removal.
                onRefreshMain();
            }
            if (responseCode == 403) {
                toastError("牧场创建失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new FenceFragment();
        return fragment;
    }

    /**
     * The empty view and the list both start hidden; the first 200 list reply decides which one
     * becomes visible.
     */
    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_fence_home, container, false);
        ll_no = (LinearLayout) mView.findViewById(R.id.ll_no);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        // BOTH lets onRefreshListener receive pull-down and pull-up.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fence_header_new, null);
        headerView.findViewById(R.id.rl_map_scan).setOnClickListener(this);
        // The header counts as a row of the inner list, so positions and the scroll listener's row
        // count include it; the item click resolves its row through getItemAtPosition.
        listView.getRefreshableView().addHeaderView(headerView);
        ll_no.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        return mView;
    }

    /**
     * Creates the rows and adapter, subscribes to EventBus events and requests the first page. It
     * uses listView, so initView must already have run.
     */
    @Override
    protected void initData(boolean hasRestoreInstance) {
        arrays = new ArrayList<>();
        adapter = new AdapterFenceList(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        EventBus.getDefault().register(this);
        updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Every row gets the same two-item swipe menu, with edit first and delete second; a plain tap
     * opens the detail screen instead.
     */
    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xC9)));
                // set item width
                openItem.setWidth(ScreenUtils.dp2px(activity, 85));
                // set item title
                openItem.setTitle("编辑");
                // set item title fontsize
                openItem.setTitleSize(13);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x55, 0x6A)));
                // set item width
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 85));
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

        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index follows the order in which create added the items: 0 is the grey edit
                // item, 1 the red delete item.
                switch (index) {
                    case 0:
                        // 编辑
                        updateMethod(position);
                        break;
                    case 1:
                        // 删除
                        alertDelete(position);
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
                // getItemAtPosition resolves the position through the list's adapter, header
                // included; the cast expects the tapped row to hold a FenceBean.
                Object object = parent.getItemAtPosition(position);
                FenceBean fenceBean = (FenceBean) object;
                Intent intent = new Intent(activity, FenceMapDetailActivity.class);
                // The bean travels under this literal key, so the receiving screen must read the
                // same string.
                intent.putExtra("[FenceMapDetailActivity.class]", fenceBean);
                startActivity(intent);
            }
        });

    }

    /**
     * Opens the editor with arrays.get(position), indexing the row list directly with the
     * swipe-menu position.
     */
    private void updateMethod(int position) {
        Intent intent = new Intent(activity, FenceEditorMainActivity.class);
        intent.putExtra("[FenceUpdateActivity.calss]", arrays.get(position));
        startActivity(intent);
    }

    /**
     * Nothing is sent until the user confirms. The confirm callback runs deleteMethod with the
     * swiped position and only prints any exception.
     */
    private void alertDelete(int position) {
        final NormalDialog dialog = NormalDialog.createDialog(activity);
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
     * Stores position before sending so deleteListener knows which row to drop. An out-of-range
     * index or any failure while building the request shows the delete-failed toast and sends
     * nothing.
     */
    private void deleteMethod(int position) {
        try {
            this.position = position;
            FenceBean fenceBean = arrays.get(position);
            String url = HttpServer.DeleteFence(fenceBean.id);
            request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true, "删除中...");
        } catch (Exception e) {
            e.printStackTrace();
            toastError("删除失败");
        }
    }

    /**
     * Posts a new EventFenceCreated on the default bus, reaching every registered subscriber, this
     * fragment included.
     */
    public void onRefreshMain() {
        EventFenceCreated event = new EventFenceCreated();
        EventBus.getDefault().post(event);
    }

    /**
     * Any EventFenceCreated posted while this fragment is registered, from its own delete or from
     * elsewhere, reloads from page zero.
     */
    @Subscribe
    public void onEventFenceCreated(EventFenceCreated event) {
        updateData();
    }

    /**
     * setToolbarClick(this) sends toolbar taps to the ToolBarClick methods below; only
     * rightImgClick starts a screen.
     */
    @Override
    protected void initToolBar() {
        setBarStyle(
                getResources().getDrawable(R.drawable.selector_back_arrow),
                "牧场列表",
                "添加牧场",
                getResources().getDrawable(R.drawable.icon_bar_add),
                invisible,
                visible,
                gone,
                visible
        );
        setToolbarClick(this);
    }

    /**
     * Only the header's rl_map_scan id opens a screen; for any other id intent stays null and
     * nothing starts.
     */
    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_map_scan:
                intent = new Intent(activity, FenceMapActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void leftImgClick() {
    }

    @Override
    public void rightImgClick() {
        Intent intent = new Intent(activity, FenceAddStep1Activity.class);
        startActivity(intent);
    }

    @Override
    public void rightTextClick() {
    }


    /**
     * Loads more once the last visible child's bottom meets the list's bottom and at least 4 rows
     * exist, header included. This can fire on every scroll callback at the end. Calls made while a
     * page is still pending are ignored, and later calls re-request the current startOffset until a
     * parsed page advances it.
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        /**
         * Example: with 11 rows (header plus 10 fences), firstVisibleItem 5 and visibleItemCount 6
         * give lastItem 11, equal to the total, so the bottom-edge check runs.
         */
        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 有滚动条现在位置+可见子项总和= 总子项的数量。
            int lastItem = firstVisibleItem + visibleItemCount;
            // 如果列表控件有超过3项内容，并且最后显示项满足总数量
            if (totalItemCount >= 4 && lastItem == totalItemCount) {
                View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
                if (listView.getBottom() == lastItemView.getBottom()) {
                    loadMore();
                }
            }
        }

        /**
         * Scroll state is ignored; whether to load is decided in onScroll alone.
         */
        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }
    }

    /**
     * True from updateData until a non-empty page is shown; it decides whether a zero count swaps
     * the list for the empty view.
     */
    private boolean isFirst = true;

    /**
     * Page zero is requested with what 0, which makes the reply clear the old rows. Unlike
     * loadMore, this ignores loadingMore and does not set it.
     */
    public void updateData() {
        isFirst = true;
        startOffset = 0;
        request(startOffset);
    }

    /**
     * Set by loadMore and cleared by any list reply, success or failure, so repeated scroll
     * callbacks send one request at a time.
     */
    private boolean loadingMore = false;

    /**
     * Asks again for the page at startOffset. Since startOffset only moves once a page parses,
     * calls after a failed or unparsable reply retry that same page.
     */
    public void loadMore() {
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        request(startOffset);
    }

    /**
     * The what value passed in is the page index, so only a page-zero reply clears arrays in
     * onSucceed. Example: startOffset 3 sends limit 10, offset 30, newest first by updated_at and
     * then timestamp.
     */
    private void request(int what) {
        // Stamps the pull header's last-updated label when the request is sent, not when it
        // completes.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        String url = HttpServer.GetFenceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", limit + "");
        request.setHeader("X-Result-Offset", startOffset * limit + "");
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity , what, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Cleared before any early return, so loadMore can send again whatever the reply held.
            loadingMore = false;
            int responseCode = response.getHeaders().getResponseCode();
            // Only a 200 reply to a non-HEAD request is read; anything else just ends the refresh
            // animation below.
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> list = response.getHeaders().getValues("X-Result-Count");
                // Takes the first X-Result-Count value as the total; parseInt throws if it is not
                // a number.
                count = Integer.parseInt(list.get(0));
                // A zero total shows the empty view only while isFirst is set; otherwise the list
                // stays as it is. In both cases arrays is left untouched.
                if(count == 0){
                    if(isFirst){
                        ll_no.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }else{
                        isFirst = false;
                    }
                    listView.onRefreshComplete();
                    return;
                }
                String content = response.get();
                // what 0 marks a page-zero request, so old rows are dropped before the new page is
                // added.
                if(what == 0){
                    arrays.clear();
                }
                handleData(content);
                ll_no.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // From now on a zero count leaves the list visible, until the next updateData sets
                // isFirst again.
                isFirst = false;
            }
            // Ends the pull animation on every success path that gets here, including non-200
            // replies.
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            loadingMore = false;

            listView.onRefreshComplete();
        }
    };

    /**
     * Parses the body as a JSON array and adds each element that JSONUtils.getFenceData turns into
     * a non-null FenceBean. startOffset moves only after the whole array is handled. Any exception
     * is swallowed, which leaves paging where it was.
     */
    private void handleData(String content){
        // A second page-zero clear, so a loadMore sent before any page parsed also replaces the
        // rows instead of appending to them.
        if(startOffset == 0){
            arrays.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            for(int i = 0; i < jsonArray.length(); i++){
                // optJSONObject yields null instead of throwing for an element that is not an
                // object.
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
                if(fenceBean != null){
                    arrays.add(fenceBean);
                }
            }
            // Shown to the adapter once per page, after all of its rows are added.
            adapter.notifyDataSetChanged();
            startOffset++;
        }catch (Exception e){}
    }

}
