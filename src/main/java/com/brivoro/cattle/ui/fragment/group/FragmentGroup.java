/*
 * Shows the user's animal groups in a pull-to-refresh list that pages through a server endpoint
 * ten rows at a time, with a fixed header row counting ungrouped ear tags. initData creates the
 * backing list and adapter, then fires the first page request and the ungrouped-count request.
 * Pulling down restarts at page zero, while pulling up or scrolling to the bottom fetches the next
 * page, and groupListener merges each reply into arrays. A swipe menu on each row opens the edit
 * screen or, after a confirmation dialog, sends a DELETE whose reply removes the row and posts a
 * group-update event that refresh answers by reloading the list and the count.
 */
package com.brivoro.cattle.ui.fragment.group;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnimalGroupUpdateStepNewActivity;
import com.brivoro.cattle.ui.activity.GroupDevicesActivity;
import com.brivoro.cattle.ui.activity.GroupUnbindActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterAnimalGroup;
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
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list, delete and count calls all share the single request field, and each new call
 * overwrites it, so it refers only to the most recently created request.
 */
public class FragmentGroup extends BaseFragment implements View.OnClickListener {

    /**
     * 视图
     */
    private View mView;
    /**
     * 下拉刷新列表
     */
    private PullToRefreshSwipeMenuListView listView;
    /**
     * 没有数据的显示布局
     */
    private LinearLayout ll_no;

    /**
     * 每页请求的数据条数
     */
    private final static int limit = 10;
    /**
     * 列表的开始索引
     */
    private int startOffset = 0;
    /**
     * 数据数量
     */
    private int count = 0;
    /**
     * 当前网络请求
     */
    private Request<String> request = null;
    /**
     * 适配器
     */
    private AdapterAnimalGroup adapter;
    /**
     * 所有的动物分组数据集合
     */
    private ArrayList<GroupBean> arrays;
    /**
     * 数据刷新的监听
     */
    private PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Pull-down discards paging and reloads from the first page.
            updateData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Pull-up asks for the page at startOffset, which groupData has already advanced past
            // the last page received.
            loadMore();
        }
    };
    /**
     * 第一次加载数据标识
     */
    private boolean isFirst = true;
    /**
     * 滑动加载更多的请求是否在进行中
     */
    private boolean isLoadingMore = false;
    /**
     * 列表网络请求
     */
    private HttpListener<String> groupListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int resCode = response.getHeaders().getResponseCode();
            // Only a 200 reply to a non-HEAD request is treated as list data; for anything else
            // the rows stay as they are, but the refresh indicator is still stopped below.
            if (resCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> count_list = response.getHeaders().getValues("X-Result-Count");
                // X-Result-Count is the server's total number of groups, not the size of this
                // page; here it only decides between the empty layout and the list.
                count = Integer.parseInt(count_list.get(0));
                if (count != 0) {
                    String str = response.get();
                    // what carries the page index that was passed to request, so page 0 from
                    // updateData replaces the rows while later pages append to them.
                    if (what == 0) {
                        arrays.clear();
                    }
                    groupData(str);
                    ll_no.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    isFirst = false;
                } else {
                    // The empty layout appears only when the first reply after updateData reports
                    // zero groups; a zero count on a later page leaves the current rows visible.
                    if (isFirst) {
                        ll_no.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        isFirst = false;
                    }
                }
            }
            // Reset on every reply so that a finished page lets the scroll listener ask for the
            // next one.
            isLoadingMore = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // A failed request changes no data; it only releases the load-more guard and stops the
            // spinner, so the user can pull again to retry.
            isLoadingMore = false;
            listView.onRefreshComplete();
        }
    };

    private TextView tv_group_name;
    private TextView tv_unbind_count;

    private LinearLayout ll_item;
    private LinearLayout ll_camel;
    private LinearLayout ll_camel_unbind;
    /**
     * Index of the row last chosen from the swipe menu; deleteListener reads it when the DELETE
     * reply arrives, so it must not change between the call and the reply.
     */
    private int position;

    @Override
    protected void initListener(boolean isStateSaved) {

    }

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_animal_group,
                container, false);
        ll_no = (LinearLayout) mView.findViewById(R.id.ll_no);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());

        // The header reuses the group item layout to show the ungrouped entry; getUnBindCamel
        // fills its count text, and its own click listener opens GroupUnbindActivity.
        View mheader = LayoutInflater.from(getActivity()).inflate(R.layout.item_animal_group, null);

        tv_group_name = (TextView) mheader.findViewById(R.id.tv_group_name);
        tv_group_name.setText("未分组");

        tv_unbind_count = (TextView) mheader.findViewById(R.id.tv_device_count);

        ll_item = (LinearLayout) mheader.findViewById(R.id.ll_item);
        ll_item.setOnClickListener(this);

        // Added as a header of the inner list, so it is counted in totalItemCount, which the
        // scroll listener's threshold of four rows takes into account.
        listView.getRefreshableView().addHeaderView(mheader);

        initMenu();
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_item:
                Intent intent = new Intent(activity, GroupUnbindActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the same two-item menu for every row: index 0 is the grey edit button and index 1 the
     * red delete button. onMenuItemClick dispatches on that index, so reordering the addMenuItem
     * calls would swap the actions.
     */
    private void initMenu() {

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xc9, 0xc9,
                        0xc9)));
                // The width is converted from 85dp so the buttons keep their physical size across
                // screen densities.
                openItem.setWidth(ScreenUtils.dp2px(activity, 85));
                openItem.setTitle("编辑");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);


                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xff, 0x55,
                        0x6a)));
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 85));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(13);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        // 向左滑动显示菜单
        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(
                new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                        switch (index) {
                            case 0:
                                updateMethod(position);
                                break;
                            case 1:
                                alertDelete(position);
                                break;
                            default:
                                break;
                        }
                        // false : let swipeRefreshLayout close the menu.
                        // true  : swipeRefreshLayout will not close the menu.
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
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                GroupBean groupBean = (GroupBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(activity, GroupDevicesActivity.class);
                // putExtra only accepts GroupBean here because it is Serializable or Parcelable,
                // so the devices screen receives the tapped row's group under this key.
                intent.putExtra("ActionRequest-DATA", groupBean);
                startActivity(intent);
            }
        });
    }

    /**
     * Deletion runs only from the dialog's confirm callback; any exception from deleteMethod, such
     * as an index that is no longer in arrays, is printed and not rethrown.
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

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    /**
     * Must run after initView, since it attaches the adapter to listView. arrays is the single
     * list the adapter renders, so it is later cleared and filled in place rather than replaced.
     */
    @Override
    protected void initData(boolean isStateSaved) {
        arrays = new ArrayList<>();
        adapter = new AdapterAnimalGroup(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        updateData();
        getUnBindCamel();
    }

    @Override
    protected void executeDone(boolean isStateSaved) {

    }

    /**
     * 更新数据
     */
    public synchronized void updateData() {
        // Resetting isFirst lets a zero count from this reload show the empty layout again, and
        // startOffset 0 makes the request's what equal 0, which clears arrays on success.
        isFirst = true;
        startOffset = 0;
        request(startOffset);
    }

    /**
     * 加载更多的数据
     */
    public synchronized void loadMore() {
        // Drops repeat calls while a page is in flight; either groupListener callback clears the
        // flag.
        if (isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        request(startOffset);
    }

    /**
     * 请求网络数据
     *
     * @param what 开始数据索引
     */
    private synchronized void request(int what) {
        // Stamps the pull header with the current time before every page request.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(
                DateTimeUtils.getListTime());
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication",
                CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", String.valueOf(limit));
        // startOffset counts pages, so the row offset is page times limit: after two successful
        // pages startOffset is 2 and the header says 20, asking for rows 20 to 29.
        request.setHeader("X-Result-Offset", ""
                + (startOffset * limit));
        request.setHeader("X-Result-Sort",
                "-updated_at,-timestamp");
        // what is the page index; groupListener uses it to tell a reload (0) from an appended
        // page.
        CallServer.getRequestInstance().add(activity, what, request,
                groupListener, false, false);
    }

    /**
     * 解析分组数据
     *
     * @param data 分组列表的JSON数据
     */
    private synchronized void groupData(String data) {
        // Parses a JSON array of groups, skipping entries the parser returns as null and any
        // already present by equals, then advances startOffset by one page. If parsing throws, the
        // exception is swallowed and startOffset stays put, so the next load-more asks for the
        // same page again; rows added before the failure remain in arrays.
        try {
            JSONArray json = new JSONArray(data);
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.getJSONObject(i);
                GroupBean result = JSONUtils.getGroupData(object);
                if (result != null) {
                    if (!containsData(arrays, result)) {
                        arrays.add(result);
                    }
                }
            }
            adapter.notifyDataSetChanged();
            startOffset++;
        } catch (Exception e) {
        }
    }

    /**
     * Linear search by GroupBean.equals, returning false for an empty list, so every group in the
     * first page of a reload is added; the cost grows with list size times page size.
     */
    public static boolean containsData(ArrayList<GroupBean> arr, GroupBean targetValue) {
        boolean result = false;
        for (GroupBean s : arr) {
            if (s.equals(targetValue)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void deleteMethod(int position) {
        this.position = position;
        GroupBean groupBean = arrays.get(position);
        // The group id is appended directly to the delete endpoint path.
        String url = HttpServer.DeleteGroup() + groupBean.id;
        request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true, "删除中...");
    }


    //删除网络请求
    HttpListener<String> deleteListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int resCode = response.getHeaders().getResponseCode();
            // Only 204 counts as a successful delete; the row at the stored position is removed
            // locally without refetching, and the update event follows.
            if (resCode == 204) {
                arrays.remove(position);
                adapter.notifyDataSetChanged();
                updateHandle();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private void updateHandle() {
        // Posts an ADD event carrying an empty GroupBean on the default EventBus; refresh treats
        // an event with a GroupBean object and type ADD as a cue to reload page zero and the
        // ungrouped count.
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = 0;
        eventUpdate.object = new GroupBean();
        eventUpdate.type = "ADD";
        EventBus.getDefault().post(eventUpdate);
    }


    public synchronized void refresh(EventGroupUpdate eventUpdate) {
        Object object = eventUpdate.object;
        // Only events whose object is a GroupBean are acted on. For those the ungrouped count is
        // always refetched, and types UPDATE or ADD also reload the list from the first page,
        // while any other type refreshes only the count.
        if (object instanceof GroupBean) {
            getUnBindCamel();
            // 修改
            if (eventUpdate.type.equals("UPDATE")) {
                updateData();
            }
            //添加
            if (eventUpdate.type.equals("ADD")) {
                updateData();
            }
        }
    }

    /**
     * 修改
     *
     * @param position 分组在列表中的位置
     */
    private void updateMethod(int position) {
        // Stores the row index as deleteMethod does, then passes that row's GroupBean to the edit
        // screen; nothing in arrays changes here.
        this.position = position;
        GroupBean groupBean = arrays.get(position);
        Intent intent = new Intent(activity, AnimalGroupUpdateStepNewActivity.class);
        intent.putExtra("[AnimalGroupUpdateStepActivity.calss]", groupBean);
        startActivity(intent);
    }


    /**
     * Left empty without calling super, so none of this fragment's rows or paging state is written
     * to outState.
     */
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
     * 设置滑动监听
     */
    private class OnScrollListenerImple implements
            AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView listview, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            int lastVisibleIndex = firstVisibleItem + visibleItemCount;
            // The next page loads once the last child's bottom meets the list's bottom.
            // totalItemCount includes the header row, so at least four rows, header among them,
            // must exist. While the list sits at the bottom, a new page is asked for only after
            // the previous reply has arrived.
            if (totalItemCount >= 4 && lastVisibleIndex == totalItemCount) {
                View v = listview.getChildAt(listview.getChildCount() - 1);

                if (listview.getBottom() == v.getBottom()) {
                    loadMore();

                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView v, int s) {
        }

    }

    /**
     * 获取未分组的活体/返回未分组耳标数量
     */
    public void getUnBindCamel() {
        // Shares the pull header timestamp with request, so calling this alone also updates the
        // label.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(
                DateTimeUtils.getListTime());
        String url = HttpServer.EarIdle();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication",
                CamelApp.mInstance.token());
        // No limit or offset headers are sent, because only the X-Result-Count header of the reply
        // is used.
        request.setHeader("x-result-sort",
                "-updated_at");
        CallServer.getRequestInstance().add(activity, 0, request,
                httpListener, false, false);
    }

    HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int resCode = response.getHeaders().getResponseCode();
            if (resCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> count_list = response.getHeaders().getValues("X-Result-Count");
                // This local count shadows the field, so the ungrouped total never affects the
                // list's empty-state logic.
                int count = Integer.parseInt(count_list.get(0));
                // The header row shows the server's total of idle ear tags; the response body
                // itself is never read.
                tv_unbind_count.setText(count + "");

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };
}
