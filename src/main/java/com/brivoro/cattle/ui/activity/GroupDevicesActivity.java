/*
 * Shows the devices of one group passed in the intent, loads them page by page from the server,
 * and lets the user refresh, load more, reassign, delete or open a device. Paging state lives in
 * startOffset, a page index, and count, the total taken from the X-Result-Count header. updateData
 * resets to page 0, loadMore asks for the current page, and handleData advances startOffset after
 * each accepted page. Device update, distribution and group update events all reload from page 0;
 * the EventBus registration made in initView is removed in onDestroy. initData needs listView, so
 * it must run after initView.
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
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamel;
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
import com.elbelix.library.bean.GroupBean;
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

public class GroupDevicesActivity extends BaseActivity implements ToolBarClick {

    private PullToRefreshSwipeMenuListView listView;
    private AdapterAnimalCamel adapter;
    private ArrayList<DeviceBean> arrays;
    /**
     * Holds the most recently created request; the list request and the delete request both
     * overwrite it.
     */
    private Request<String> request = null;
    private GroupBean groupBean;
    /**
     * Page index, not an item offset: request() sends limit * startOffset, so after two pages the
     * header is 20. It is also sent as the request's what value, which lets httpListener drop
     * answers for pages already handled.
     */
    private int startOffset = 0;
    /**
     * Server total from X-Result-Count; the scroll listener stops loading more once arrays.size()
     * reaches it.
     */
    private int count = 0;
    private static final int limit = 10;

    @Subscribe
    public void onEventDeviceUpdate(EventDeviceUpdate eventGroupUpdate) {
        // Any device update reloads the list from the first page.
        updateData();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_group_device);
        setToolBar();
        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listView);
        // BOTH makes pull-down call updateData and pull-up call loadMore, through the
        // onRefreshListener attached in initData.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnScrollListener(new OnScrollListenerImple());
        initMenu();
        EventBus.getDefault().register(this);
    }

    /**
     * 侧滑菜单
     */
    private void initMenu() {
        // Each row gets two items, and their order sets the index seen in onMenuItemClick: 0 is
        // reassign and 1 is delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        activity);
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC7, 0xC7, 0xCC)));
                openItem.setWidth(ScreenUtils.dp2px(activity, 85));
                openItem.setTitle("重分配");
                openItem.setTitleSize(13);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x55, 0x6A)));
                deleteItem.setWidth(ScreenUtils.dp2px(activity, 85));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(13);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        ((SwipeMenuListView) listView.getRefreshableView()).setSwipeDirection(1);
        ((SwipeMenuListView) listView.getRefreshableView()).setMenuCreator(creator);
        ((SwipeMenuListView) listView.getRefreshableView()).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0://重分配
                        updateMethod(position);
                        break;
                    case 1://点击删除了
                        alertDelete(position);
                        break;
                }
                // false : close the menu; true : not close the menu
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
                DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);
                Intent intent;
                // A device opens the map screen only when neither coordinate is 200 or 0; for
                // example, latitude 0 with any longitude opens AnimalInfoMapNoActivity.
                if (deviceBean.latitude != 200 && deviceBean.longitude != 200 && deviceBean.latitude != 0 && deviceBean.longitude != 0) {
                    intent = new Intent(activity, AnimalInfoMapActivity.class);
                } else {
                    intent = new Intent(activity, AnimalInfoMapNoActivity.class);
                }

                intent.putExtra("ActionRequest-DATA", deviceBean);

                startActivity(intent);
            }
        });
    }

    private void alertDelete(final int position) {
        // Deletion runs only from the confirm callback, so dismissing the dialog leaves the device
        // in place.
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

    private void updateMethod(int position) {
        DeviceBean deviceBean = (DeviceBean) adapter.getItem(position);
        Intent intent = new Intent(activity, DeviceDistributeActivity.class);
        intent.putExtra("ActionRequest-DATA", deviceBean);
        startActivity(intent);
    }

    private int position;

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 204 counts as a successful removal. The device attached to the answered
            // request is removed from the list. The EventDistribute post also reaches this
            // activity's own onEventDistribute, which reloads from offset 0.
            if (response.getHeaders().getResponseCode() == 204) {
                arrays.remove(response.request().getTag());
                adapter.notifyDataSetChanged();
                EventDistribute eventDistribute = new EventDistribute();
                EventBus.getDefault().post(eventDistribute);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private void deleteMethod(int position) {
        try {
            // The index is kept; deleteListener removes the device attached to the request once
            // the server answers.
            this.position = position;
            DeviceBean deviceBean = arrays.get(position);
            // The group id goes into the URL and the device id goes into the body as
            // {"id":[deviceId]}.
            String url = HttpServer.DelDevicesFromRoom(groupBean.id);
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            // The device object travels with the request, so the listener removes that exact
            // object even if row positions shift before the answer arrives.
            request.setTag(deviceBean);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(deviceBean.id);
            JSONArray jsonArray = new JSONArray(ids);
            JSONObject jsonObjectAll = new JSONObject();
            jsonObjectAll.put("id", jsonArray);
            String data = jsonObjectAll.toString();
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true);
        } catch (Exception e) {
        }
    }

    /**
     * toolbar布局
     */
    protected void initToolBar() {
        // This title is replaced by the group's room name once initData has read the group.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "所有设备", "", getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, gone, visible);
        setToolbarClick(this);
    }

    protected void initData() {
        // Everything below depends on the group from the intent; without it no adapter is set and
        // nothing is loaded.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            groupBean = (GroupBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            arrays = new ArrayList<>();

            adapter = new AdapterAnimalCamel(activity, arrays);
            listView.setAdapter(adapter);
            listView.setOnRefreshListener(onRefreshListener);
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), groupBean.room_name, "", getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, gone, visible);
            updateData();
        }
    }

    protected void clickListener(View v) {
    }

    public void updateData() {
        // Starting again at page 0 makes handleData clear the list before it adds rows.
        startOffset = 0;
        request();
    }

    public void loadMore() {
        // Requests whatever page startOffset points at, which the last accepted page already
        // advanced.
        request();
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

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    // The total comes from the first value of the X-Result-Count header.
                    count = Integer.parseInt(counts.get(0));
                }
                String jsonStr = response.get();
                // Only the answer for the current page is applied. For example, if two requests
                // for page 1 are sent, the first raises startOffset to 2 and the second (what 1)
                // is ignored.
                if (what == startOffset)
                    handleData(jsonStr);

            }
            // The refresh indicator is closed whatever the status code, including when the page is
            // ignored.
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            listView.onRefreshComplete();
        }
    };

    private void request() {
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        String url = HttpServer.DevicesByGroup(groupBean.id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Limit", "" + limit);
        // Item offset is page times page size: page 3 sends "30".
        request.setHeader("X-Result-Offset", limit * startOffset + "");
        // Newest first, by updated_at and then by timestamp.
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // startOffset doubles as the what id that httpListener compares against.
        CallServer.getRequestInstance().add(activity, startOffset, request, httpListener, false, false);
    }

    private void handleData(String content) {
        // Page 0 replaces the list; later pages append to it.
        if (startOffset == 0)
            arrays.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                DeviceBean bean = JSONUtils.getAnimalDevice(jsonItem);
                // Items the parser returns as null are skipped, so a page may add fewer than 10
                // rows.
                if (bean != null) {
                    arrays.add(bean);
                }
            }
            adapter.notifyDataSetChanged();
            // This is reached only when parsing finishes; after an exception the page number stays
            // put and the next loadMore requests the same page again.
            startOffset++;
            jsonArray.length();
        } catch (Exception e) {
        }
    }

    //返回
    public void leftImgClick() {
        finish();
    }

    //添加按钮
    public void rightImgClick() {
        addMethod();
    }

    public void rightTextClick() {
    }


    private void addMethod() {
        Intent intent = new Intent(activity, GroupAddActivity.class);
        intent.putExtra("ActionRequest-DATA", groupBean);
        // Opens GroupAddActivity with the group and the "add-device" flag, so it can add devices
        // to this group.
        intent.putExtra("add-device", "true");
        startActivity(intent);
    }

    private class OnScrollListenerImple implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView listview, int scrollstate) {
        }

        @Override
        public void onScroll(AbsListView alistView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // One past the index of the last visible row.
            int lastItem = firstVisibleItem + visibleItemCount;
            // Lists with fewer than 4 rows never load more by scrolling.
            if (totalItemCount < 4)
                return;
            if (lastItem == totalItemCount) {
                View last = (View) alistView.getChildAt(alistView.getChildCount() - 1);
                // Loads more only when the last child touches the list's bottom edge and fewer
                // rows are held than the server total. With count 25, holding 20 loads more;
                // holding 25 stops. Repeated onScroll calls at the bottom can send the same page
                // twice, and the what check drops the extra answer.
                if (alistView.getBottom() == last.getBottom() && arrays.size() < count) {
                    loadMore();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the registration made in initView, so this closed screen no longer receives events.
        EventBus.getDefault().unregister(this);
    }

    //设备分配之后回调
    @Subscribe
    public void onEventDistribute(EventDistribute eventDistribute) {
        // This activity's own successful delete also posts this event, which reloads the list.
        updateData();
    }

    @Subscribe
    public void onEventGroupUpdate(EventGroupUpdate eventGroupUpdate) {
        // Posted after a group rename, for example by GroupEditNameActivity, and reloads the list
        // from page 0.
        updateData();
    }

}
