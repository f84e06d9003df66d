/*
 * Shows round fences as a paged list loaded from the server ten rows at a time. Pull-down reloads
 * from the first page, and pull-up or scrolling to the bottom appends the next. request sends a
 * page, httpListener checks the status and result count, and handleData parses rows into arrays,
 * the list the adapter shows, advancing startOffset only after a clean parse. Rows can be swiped
 * to edit or delete. A confirmed delete removes the row and posts EventFenceCreated, which this
 * activity also subscribes to, so it then reloads from the first page. The EventBus registration
 * in initView is paired with unregistering in onDestroy.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterFenceList;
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
 * 栅栏列表
 */
public class FenceActivity extends BaseActivity implements ToolBarClick{

    private static final String TAG = "[FenceActivity.class]";
    /**
     * Empty-state view, shown instead of the list when the first load reports zero results.
     */
    private LinearLayout ll_no;
    /**
     * Index of the row whose delete is in flight; deleteListener removes this index on success, so
     * a second delete started before the first answers overwrites it.
     */
    private int position;
    /**
     * Last request built; list loads and deletes both store into this field.
     */
    private Request<String> request = null;
    /**
     * Backing list for the adapter; each change here is followed by notifyDataSetChanged so the
     * rows on screen match.
     */
    private ArrayList<FenceBean> arrays;
    private AdapterFenceList adapter;
    /**
     * Page size, sent as X-Result-Limit and used to turn the page index into a row offset.
     */
    private static final int limit = 10;
    /**
     * startOffset counts pages, not rows: after two parsed pages it is 2 and the request asks for
     * row offset 20. count holds the total from the last response's X-Result-Count header.
     */
    private int startOffset = 0,count = 0;
    /**
     * True while a list request is in flight; loadMore sends nothing until it answers.
     */
    private boolean isLoading = false;
    private PullToRefreshSwipeMenuListView listView;
    /**
     * Pull-down restarts from page 0; pull-up asks for the next page through the same isLoading
     * guard that scrolling uses.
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
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence);
        setToolBar();
        // Registered here and unregistered in onDestroy, so fence events reach this screen only
        // while it exists.
        EventBus.getDefault().register(this);

        ll_no = (LinearLayout)findViewById(R.id.ll_no);
        listView = (PullToRefreshSwipeMenuListView)findViewById(R.id.listView);
        // BOTH enables the pull-down and pull-up gestures; they call onRefreshListener once
        // initData attaches it.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();

        // The header holds the map shortcut, whose click is routed to clickListener; as a list
        // header it sits above the fence rows.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.item_fence_header,null);
        headerView.findViewById(R.id.rl_map_scan).setOnClickListener(this);
        listView.getRefreshableView().addHeaderView(headerView);

        // Both views start hidden; the first list response decides which one to show.
        ll_no.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"牧场列表","添加牧场",getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, gone, visible);
        setToolbarClick(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.text_black_32),0);
    }

    @Override
    protected void initData() {
        // initData uses listView from initView, so the view setup must run first; the first page
        // is requested as soon as the adapter and refresh listener are attached.
        arrays = new ArrayList<>();
        adapter = new AdapterFenceList(activity,arrays);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(onRefreshListener);
        updateData();
    }

    /**
     * Builds the swipe menu and the row listeners on the list inside the pull-to-refresh wrapper,
     * which is why each call casts getRefreshableView to SwipeMenuListView.
     */
    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "edit" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        activity);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xC9)));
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
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                        0x55, 0x6A)));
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
        ((SwipeMenuListView)listView.getRefreshableView()).setSwipeDirection(1);
        // set creator
        ((SwipeMenuListView)listView.getRefreshableView()).setMenuCreator(creator);
        // step 2. listener item click event
        ((SwipeMenuListView)listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index follows the order in which items were added in create: 0 is edit, 1 is
                // delete; reordering them there would swap the actions.
                switch (index) {
                    case 0:
                        // update
                        updateMethod(position);
                        break;
                    case 1:
                        // Delete asks for confirmation first; edit opens at once.
                        alertDelete(position);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set SwipeListener
        ((SwipeMenuListView)listView.getRefreshableView()).setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        // open the fence on the map when an item is clicked
        ((SwipeMenuListView)listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's FenceBean is read through the list view and sent whole to the
                // map screen; putExtra needs it to be Serializable or Parcelable.
                FenceBean fenceBean = (FenceBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(activity, FenceItemMapActivity.class);
                intent.putExtra("[FenceItemMapActivity.class]", fenceBean);
                startActivity(intent);
            }
        });

    }

    /**
     * Opens the edit screen with the FenceBean at the swiped row's position; the receiving screen
     * must read the same extra key string.
     */
    private void updateMethod(int position) {
        Intent intent = new Intent(activity,FenceUpdateActivity.class);
        intent.putExtra("[FenceUpdateActivity.calss]",arrays.get(position));
        startActivity(intent);
    }

    /**
     * deleteMethod runs only from the confirm button, and any exception thrown there is printed
     * instead of ending the activity.
     */
    private void alertDelete(final int position) {
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                try{
                    deleteMethod(position);
                }catch(Exception e){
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
     * Handles the delete response: 204 means success, 403 shows an error toast, and other codes
     * change nothing.
     */
    HttpListener<String> deleteListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 204) {
                // Removes the row saved by deleteMethod, then posts the event; this activity
                // receives it too and reloads from page 0, so the list is rebuilt from the server
                // anyway.
                arrays.remove(position);
                adapter.notifyDataSetChanged();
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


    /**
     * 删除栅栏
     * @param position
     */
    private void deleteMethod(int position) {
        try{
            // Saved for deleteListener, which needs the index when the response arrives.
            this.position = position;
            FenceBean fenceBean = arrays.get(position);
            // The server addresses the fence by its id; tag 0 is passed, but deleteListener does
            // not read what.
            String url = HttpServer.DeleteFence(fenceBean.id);
            request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
            // Same authentication header as the list request, taken from the app's token.
            request.setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
            CallServer.getRequestInstance().add(activity,0,request,deleteListener,true,true);
        }catch(Exception e){

        }
    }
    /**
     * Posts EventFenceCreated to every registered subscriber, this activity included.
     */
    public void onRefreshMain() {
        EventFenceCreated event = new EventFenceCreated();
        EventBus.getDefault().post(event);
    }

    @Subscribe
    public void onEventFenceCreated(EventFenceCreated event){
        updateData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, EventBus would keep a reference to the destroyed activity and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void clickListener(View v) {
        Intent intent = null;
        switch (v.getId()){
            case R.id.rl_map_scan:
                // The map screen opens only when at least one fence is loaded, and it receives the
                // whole loaded list as one extra.
                if(arrays.size()>0){
                    intent = new Intent(activity, FenceMapActivity.class);
                    intent.putExtra("[FenceMapActivity.class]",arrays);
                }
                break;
        }
        if(intent!=null){
            startActivity(intent);
        }
    }

    /**
     * Stays true until a page with a nonzero count arrives; only then does a zero count show the
     * empty view, so a later empty answer leaves the current rows visible.
     */
    private boolean isFirst = true;
    /**
     * Restarts paging with offset 0 and tag 0, which makes httpListener clear arrays before adding
     * the new first page.
     */
    public void updateData(){
        isFirst = true;
        startOffset = 0;
        request(startOffset);
    }

    private class OnScrollListenerImple implements AbsListView.OnScrollListener{

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, first visible 6 with 4 visible gives 10; with a total of 10 the last
            // item is on screen.
            int lastItem = firstVisibleItem + visibleItemCount;
            // 判断是否滚动到底部
            if(totalItemCount>=4){
                if (lastItem == totalItemCount) {
                    // Fires only when the last child's bottom edge meets the list's bottom, i.e.
                    // the last row is fully shown. startOffset advances only after a response
                    // parses, so loadMore skips repeated calls while a request is in flight.
                    if (listView.getBottom() == listView.getChildAt(
                            listView.getChildCount() - 1).getBottom()) {
                        // 设置你达到底部时，触发的事件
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
     * Scroll events fire many times at the bottom; this guard makes them send one request, and the
     * page index comes from startOffset.
     */
    public void loadMore(){
        if(isLoading){
            return;
        }
        request(startOffset);
    }

    /**
     * Handles list pages; what is the page index the request was sent with, and 0 marks a fresh
     * first page.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only a 200 to a non-HEAD request is read; any other success leaves the list as it is
            // but still clears the loading state below.
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> counts = response.getHeaders().getValues("X-Result-Count");
                // Total across all pages, taken from the first X-Result-Count value; zero means
                // the server has no fences for this query.
                count = Integer.parseInt(counts.get(0));
                if (count != 0) {
                    String jsonStr = response.get();
                    // Clearing only when the answer arrives keeps the old rows visible while a
                    // reload is in flight.
                    if (what == 0) {
                        arrays.clear();
                    }
                    handleData(jsonStr);
                    ll_no.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    isFirst = false;
                } else {
                    if (isFirst == true) {
                        ll_no.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        isFirst = false;
                    }
                }
            }
            // Reset on every outcome, success or not, so loadMore is unblocked and the pull
            // indicator stops.
            isLoading = false;
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // Same reset as on success, so a failed request does not leave paging stuck.
            isLoading = false;
            listView.onRefreshComplete();
        }

    };
    /**
     * what is only the tag handed back to httpListener; the offset header is built from the
     * startOffset field, so callers pass startOffset to keep the two in step.
     */
    private void request(int what){
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        // Set before sending and cleared in both httpListener callbacks.
        isLoading = true;

        String url = HttpServer.GetFenceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit",""+limit);
        // Row offset is page index times limit: page 3 gives X-Result-Offset 30.
        request.setHeader("X-Result-Offset",""+(startOffset*limit));
        request.setHeader("X-Result-Sort","-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity,what,request,httpListener,false,false);
    }

    /**
     * Parses the fence list; only "Round" fences are added.
     * @param content
     */
    private void handleData(String content) {
        // Any JSON error stops parsing and is logged. No rows of the page are added, and
        // startOffset does not advance, so the same page is requested again.
        try{
            List<FenceBean> parsed = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(content);
            for(int i = 0;i<jsonArray.length();i++){
                FenceBean fenceBean = new FenceBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // id, area_name, msg_type and type are required, so a missing one throws and stops
                // the page; distance and devices_id are optional.
                String id = jsonObject.getString("id");
                fenceBean.id = id;
                String area_name = jsonObject.getString("area_name");
                fenceBean.area_name = area_name;
                int msg_type = jsonObject.getInt("msg_type");
                fenceBean.msg_type = msg_type;

                if(jsonObject.has("distance")){
                    int distance = jsonObject.getInt("distance");
                    fenceBean.distance = distance;
                }

                String type = jsonObject.getString("type");
                fenceBean.type = type;

                if(jsonObject.has("devices_id")){
                    JSONArray devices_id = jsonObject.getJSONArray("devices_id");
                    for(int j=0;j<devices_id.length();j++){
                        String did = devices_id.getString(j);
                        fenceBean.devices_id.add(did);
                    }
                }
                // Only Round fences are kept, and they need a point with lat and lng. A page of 10
                // with 3 rows of other types adds 7 rows, yet startOffset still moves on by one
                // page.
                if(fenceBean.type.equals("Round")){
                    JSONObject point = jsonObject.getJSONObject("point");
                    double lat = point.getDouble("lat");
                    fenceBean.lat = lat;
                    double lng = point.getDouble("lng");
                    fenceBean.lng = lng;

                    parsed.add(fenceBean);
                }
            }
            arrays.addAll(parsed);
            adapter.notifyDataSetChanged();
            // Advanced only once the whole page has parsed, so the next loadMore asks for the
            // following page.
            startOffset++;
        }catch (Exception e){
            e.printStackTrace();
            // Still refreshes the adapter, because httpListener may already have cleared arrays
            // before parsing began.
            adapter.notifyDataSetChanged();
        }
    }



    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {
        // Opens the screen for adding a fence; this list reloads whenever EventFenceCreated is
        // posted.
        Intent intent = new Intent(activity, FenceAddStepNewActivity.class);
        startActivity(intent);
    }

    @Override
    public void rightTextClick() {

    }
}
