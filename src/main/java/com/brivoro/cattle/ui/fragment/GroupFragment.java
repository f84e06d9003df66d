/*
 * Shows a server-backed list of GroupBean rows, ten per page, with pull-to-refresh at both ends,
 * loading on scroll to the end, and a swipe menu to edit or delete. updateData resets paging and
 * loadMore continues it; both go through request, whose reply handleData parses, clearing the rows
 * on page zero and advancing startOffset once a page parses. A delete goes to the server without
 * confirmation. On 204 the row is dropped locally and counted in removed, which request subtracts
 * from the next offset so that no server row is skipped. The loading flag, set in request and
 * cleared by either reply, stops loadMore from stacking requests.
 */
package com.brivoro.cattle.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.GroupAdd0Activity;
import com.brivoro.cattle.ui.activity.GroupAddActivity;
import com.brivoro.cattle.ui.activity.GroupDevicesActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupFragment extends BaseToolbarFragment implements ToolBarClick {

    private AdapterGroup adapter;
    private View mView;
    private ArrayList<GroupBean> arrays;
    private PullToRefreshSwipeMenuListView listView;
    /**
     * With startOffset 1 and nothing removed the offset header is "10".
     */
    private static final int limit = 10;
    private Request<String> request = null;
    /**
     * Zero-based page index, advanced once per parsed page and reset by updateData.
     */
    private int startOffset = 0;
    private int count = 0;
    /**
     * Rows deleted since the last updateData. Example: after page 0 and two deletes, the next
     * offset is 1*10-2 = 8, which is now the server index of the first row not yet shown.
     */
    private int removed = 0;
    /**
     * True from request until a reply arrives. loadMore returns early while it is set; updateData
     * does not check it.
     */
    private boolean loading = false;
    /**
     * Row index of the pending delete or the edit just started; deleteListener removes this index
     * on a 204.
     */
    private int position;

    /**
     * Pull-down resets both paging counters; pull-up follows the same guarded path as scrolling.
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

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new GroupFragment();
        return fragment;
    }

    /**
     * Sets up the list with both pull directions, the scroll listener and the swipe menu; the
     * adapter is attached later, in initData.
     */
    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_group, container, false);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
        return mView;
    }

    /**
     * setToolbarClick(this) sends toolbar taps to the ToolBarClick methods below; only
     * rightTextClick, the add label, starts a screen.
     */
    @Override
    protected void initToolBar() {
        setBarStyle(
                getResources().getDrawable(R.drawable.ic_menu),
                getString(R.string.group_manager),
                getString(R.string.group_add),
                null,
                invisible,
                visible,
                visible,
                gone
        );
        setToolbarClick(this);
    }

    /**
     * Every row gets a two-item swipe menu, with edit first and a narrower delete second; a plain
     * tap opens the group's device screen.
     */
    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(activity);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC7, 0xC7, 0xCC)));
                // set item width
                openItem.setWidth(ScreenUtils.dp2px(activity, 85));
                // set item title
                openItem.setTitle("修改");
                // set item title fontsize
                openItem.setTitleSize(13);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x3B,0x30)));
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

        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index follows the order in which create added the items; index 1 deletes at
                // once, with no dialog.
                switch (index) {
                    case 0:
                        // 编辑
                        updateMethod(position);
                        break;
                    case 1:
                        // 删除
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
                // getItemAtPosition resolves the row through the list's adapter; the cast expects
                // a GroupBean.
                Object object = parent.getItemAtPosition(position);
                GroupBean pigBean = (GroupBean) object;

                Intent intent = new Intent(activity, GroupDevicesActivity.class);
                // The group travels under this literal key, so the receiving screen must read the
                // same string.
                intent.putExtra("ActionRequest-DATA", pigBean);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void clickListener(View v) {

    }

    /**
     * Runs the base setup first, then attaches the adapter and the pull listener before the first
     * request, so the reply has a list to fill.
     */
    @Override
    protected void initData(boolean hasRestoreInstance) {
        super.initData(hasRestoreInstance);
        arrays = new ArrayList<>();
        adapter = new AdapterGroup(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        updateData();
    }

    /**
     * Resets both counters so the next offset is 0. It skips the loading check, so it can overlap
     * a pending page.
     */
    public void updateData() {
        startOffset = 0;
        removed = 0;
        request();
    }

    /**
     * Asks for the page at startOffset unless a request is pending. A failed or unparsable page
     * keeps startOffset, so the next call retries it.
     */
    public void loadMore() {
        if (loading) {
            return;
        }
        request();
    }

    /**
     * Every list request uses what 0; handleData recognises page zero by startOffset instead.
     */
    private void request() {
        String url = HttpServer.GroupList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", limit+"");
        // Example: startOffset 2 with three rows deleted sends 2*10-3 = 17.
        request.setHeader("X-Result-Offset", (startOffset*limit - removed) + "");
        // Set before sending, so scroll callbacks that arrive meanwhile are dropped by loadMore.
        loading = true;
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * Reads only 200 replies to non-HEAD requests. Any reply, success or failure, clears loading
     * and ends the pull animation.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> list = response.getHeaders().getValues("X-Result-Count");
                // Takes the first X-Result-Count value as the total; parseInt throws on a
                // non-numeric value.
                count = Integer.parseInt(list.get(0));
                String content = response.get();
                handleData(content);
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

    /**
     * Each element must be an object with id, user_id, room_name and an integer device_count, or
     * getJSONObject, getString or getInt throws. The exception is swallowed, and the rest of the
     * page is then skipped without notifying the adapter or advancing startOffset. Rows added
     * before the failing element stay in arrays.
     */
    private void handleData(String content){
        // Page zero replaces the old rows instead of appending to them.
        if(startOffset == 0){
            arrays.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            for(int i = 0; i < jsonArray.length(); i++){
                GroupBean groupBean = new GroupBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                groupBean.id = id;
                String user_id = jsonObject.getString("user_id");
                groupBean.user_id = user_id;
                String room_name = jsonObject.getString("room_name");
                groupBean.room_name = room_name;
                int count = jsonObject.getInt("device_count");
                groupBean.count = count;
                arrays.add(groupBean);
            }
            adapter.notifyDataSetChanged();
            // Moves paging on by one page. removed is not reset here, so deletions keep shifting
            // every later offset until updateData.
            startOffset++;
            int count = jsonArray.length();
        }catch (Exception e){}
    }

    @Override
    public void leftImgClick() {
    }

    @Override
    public void rightImgClick() {
    }

    /**
     * Opens the screen for adding a group.
     */
    @Override
    public void rightTextClick() {
        Intent intent = new Intent(activity, GroupAddActivity.class);
        startActivity(intent);
    }


    /**
     * Sends the delete right away, appending the row's id to the group URL. The index is kept in
     * position so deleteListener can drop that row.
     */
    private void deleteMethod(int position) {
        this.position = position;
        GroupBean groupBean = arrays.get(position);
        String url = HttpServer.Group() + groupBean.id;
        request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true);

    }

    /**
     * Only a 204 changes state: the stored row is removed and removed is bumped, so the next page
     * request starts one row earlier. Other replies and failures leave the list unchanged.
     */
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if(responseCode == 204){
                arrays.remove(position);
                removed++;
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onFailed(int what, Response<String> response) {}
    };

    /**
     * Reloads from page zero when the event carries a GroupBean and its type is "UPDATE" or "ADD";
     * other objects or types are ignored.
     */
    public void refresh(EventGroupUpdate eventUpdate) {
        Object object = eventUpdate.object;
        if (object instanceof GroupBean) {
            if (eventUpdate.type.equals("UPDATE")) {
                updateData();
            }
            if (eventUpdate.type.equals("ADD")) {
                updateData();
            }
        }
    }

    /**
     * Calls loadMore once at least 4 rows exist and the last laid-out row's bottom meets the
     * list's bottom. The loading check drops repeats while a page is pending.
     */
    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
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

        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollState) {
        }
    }

    /**
     * Opens GroupAdd0Activity in update mode with an EventGroupUpdate of type "UPDATE" that holds
     * the row index and its GroupBean. refresh reloads on events of this shape.
     */
    private void updateMethod(int position) {
        this.position = position;
        GroupBean groupBean = arrays.get(position);
        Intent intent = new Intent(activity, GroupAdd0Activity.class);
        intent.putExtra("DATA-UPDATE", true);
        EventGroupUpdate eventUpdate = new EventGroupUpdate();
        eventUpdate.index = position;
        eventUpdate.object = groupBean;
        eventUpdate.type = "UPDATE";
        intent.putExtra("ROOM-DATA", eventUpdate);
        startActivity(intent);
    }
}
