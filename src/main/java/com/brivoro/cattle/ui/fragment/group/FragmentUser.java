/*
 * Shows a paged list of users fetched from the server, ten rows per request. Pull-down reloads the
 * list, and pull-up or scrolling to the bottom loads the next page. Swiping a row deletes that
 * user. initView builds the list and its swipe menu, and initData attaches the adapter and refresh
 * listener and loads the first page. request() sends a GET whose offset comes from startOffset,
 * and userListener hands the body to userData, which replaces or appends rows and advances the
 * page. A delete sends a DELETE, removes the row on 204 and posts an EventGroupUpdate on the
 * default EventBus.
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

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.UserDevicesActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterAnimalUser;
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
 * 说明：用户
 */
public class FragmentUser extends BaseFragment {
	private View mView;
	private PullToRefreshSwipeMenuListView listView;
	private AdapterAnimalUser adapter;
	/**
	 * Shared by the list fetch and the delete call; each new call overwrites it.
	 */
	private Request<String> request = null;
	private ArrayList<UserBean> users;
	/**
	 * A page index, not a row offset: request() multiplies it by limit, userData clears the list
	 * when it is 0, and userData increments it after each fully parsed page.
	 */
	private int startOffset = 0;
	private static final int limit = 10;
	/**
	 * Total row count taken from the X-Result-Count header of the last successful list response.
	 */
	private int count = 0;
	/**
	 * True from the dispatch of a list request until either userListener callback runs; loadMore
	 * returns early while it is set.
	 */
	private boolean loading = false;
	/**
	 * Set when the last parsed page had fewer than limit rows; only the scroll listener checks it
	 * before loading more.
	 */
	private boolean lastPage = false;

	@Override
	protected View initView(ViewGroup container) {
		mView = getLayoutInflater().inflate(R.layout.fragment_animal_group, container, false);
		listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
		// BOTH enables pull-down and pull-up, which onRefreshListener maps to updateData and
		// loadMore.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnScrollListener(new OnScrollListenerImple());
		initMenu();
		return mView;
	}

	private void initMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x3B, 0x30)));
				deleteItem.setWidth(ScreenUtils.dp2px(activity, 60.0F));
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
				// The creator adds a single item, so index 0 is the delete button and other
				// indexes do nothing.
				switch (index) {
					case 0:
						deleteMethod(position);
						break;
					default:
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
				// The clicked UserBean is passed to UserDevicesActivity under the
				// ActionRequest-DATA extra.
				UserBean item = (UserBean) parent.getItemAtPosition(position);
				Intent intent = new Intent(activity, UserDevicesActivity.class);
				intent.putExtra("ActionRequest-DATA", item);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initData(boolean hasRestoreInstance) {
		// The adapter renders this same list, so userData and deleteListener change it in place
		// and then notify the adapter.
		users = new ArrayList<>();
		adapter = new AdapterAnimalUser(activity, users);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(onRefreshListener);
		updateData();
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

	public void updateData() {
		// Resetting to page 0 makes the next userData call clear the list, so a reload replaces
		// rows. It does not check loading, so it can overlap a pending load.
		startOffset = 0;
		request();
	}

	public void refresh(EventGroupUpdate eventUpdate) {
		Object object = eventUpdate.object;
		// Only events that carry a GroupBean with type UPDATE or ADD trigger a reload; anything
		// else is ignored.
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
	 * Fetches the page at the current startOffset, which userData has already advanced past the
	 * last loaded page.
	 */
	public void loadMore() {
		if (loading) {
			return;
		}
		request();
	}

	private void request() {
		String url = HttpServer.GetUserList();
		request = NoHttp.createStringRequest(url, RequestMethod.GET);
		request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
		request.setHeader("X-Result-Limit", "" + limit);
		// The offset is the page index times limit: for example, after two loaded pages
		// startOffset is 2 and the header is 20.
		request.setHeader("X-Result-Offset", "" + startOffset * limit);
		request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
		// Set before dispatch and cleared in both userListener callbacks.
		loading = true;
		CallServer.getRequestInstance().add(activity, 0, request, userListener, false, false);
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

	private HttpListener<String> userListener = new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			loading = false;
			int responseCode = response.getHeaders().getResponseCode();
			// A non-200 response leaves the list and the page index unchanged but still ends the
			// refresh animation below.
			if (responseCode == 200) {
				if (RequestMethod.HEAD != response.request().getRequestMethod()) {
					List<String> counts = response.getHeaders().getValues("X-Result-Count");
					// Only the first X-Result-Count value is parsed, and it is read before the
					// body is handled.
					count = Integer.parseInt(counts.get(0));
					String jsonStr = response.get();
					userData(jsonStr);
				}
			}
			listView.onRefreshComplete();
		}

		@Override
		public void onFailed(int what, Response<String> response) {
			loading = false;
			listView.onRefreshComplete();
		}
	};

	private void userData(String content) {
		// A first-page response replaces the list; later pages append to it.
		if (startOffset == 0) {
			users.clear();
		}
		// Marks where this page's rows begin, so the catch block can drop just those rows.
		int start = users.size();
		try {
			JSONArray jsonArray = new JSONArray(content);
			for (int i = 0; i < jsonArray.length(); i++) {
				UserBean userBean = new UserBean();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Keys read with getString and no has() check must be present; a missing one
				// throws, which stops the loop, drops the page's rows and skips the page index
				// increment.
				String id = jsonObject.getString("id");
				userBean.id = id;
				String username = "";
				if (jsonObject.has("username")) {
					username = jsonObject.getString("username");
				}
				userBean.username = username;
				String updated_at = "";
				if (jsonObject.has("updated_at")) {
					updated_at = jsonObject.getString("updated_at");
				}
				userBean.updated_at = updated_at;
				String address = "";
				if (jsonObject.has("address")) {
					address = jsonObject.getString("address");
				}
				userBean.address = address;
				String phone = jsonObject.getString("phone");
				userBean.phone = phone;
				String email = jsonObject.getString("email");
				userBean.email = email;
				String role = jsonObject.getString("role");
				userBean.role = role;
				String creator_id = jsonObject.getString("creator_id");
				userBean.creator_id = creator_id;
				String company_id = jsonObject.getString("company_id");
				userBean.company_id = company_id;
				String company_name = jsonObject.getString("company_name");
				userBean.company_name = company_name;
				int device_count = 0;
				if (jsonObject.has("device_count")) {
					device_count = jsonObject.getInt("device_count");
				}
				userBean.device_count = device_count;
				users.add(userBean);
			}
			adapter.notifyDataSetChanged();
			// The page index advances only after every row has parsed, so the next loadMore
			// requests a failed page again.
			startOffset++;
			int lenth = jsonArray.length();
			// A short page marks the end: for example, 7 rows with limit 10 sets lastPage. A full
			// page of 10 leaves it false even when no rows remain.
			lastPage = lenth < limit;

		} catch (Exception e) {
			e.printStackTrace();
			// Removes only the rows appended from this response and keeps earlier pages. On the
			// first page the list was already cleared, so it ends empty.
			users.subList(start, users.size()).clear();
			adapter.notifyDataSetChanged();
		}
	}

	private class OnScrollListenerImple implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView listview, int arg1) {
		}

		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int n,
							 int total) {
			// lastIndex equals total when the final row is on screen: for example, first visible 6
			// plus 4 visible rows equals a total of 10. Lists of fewer than 4 items never load
			// more this way.
			int lastIndex = firstVisibleItem + n;
			if (total >= 4) {
				if (lastIndex == total) {
					View lastItemView = listView.getChildAt(listView
							.getChildCount() - 1);
					// Loads more only when the last child's bottom lines up with the list's
					// bottom, and lastPage stops requests past the end. The listView parameter
					// shadows the field here.
					if (!lastPage && listView.getBottom() == lastItemView.getBottom()) {
						loadMore();
					}
				}
			}
		}
	}

	/**
	 * Row index that deleteMethod saves for deleteListener to remove once the server confirms; a
	 * second delete before the first returns overwrites it.
	 */
	private int position;

	private void deleteMethod(int position) {
		this.position = position;
		UserBean userBean = users.get(position);
		// Appends the user's id to the list URL to address that one user for the DELETE.
		String url = HttpServer.GetUserList() + userBean.id;
		request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
		request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
		CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true);
	}

	HttpListener<String> deleteListener = new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			int responseCode = response.getHeaders().getResponseCode();
			// Only a 204 removes the row locally; other codes and failures leave the list as it
			// is.
			if (responseCode == 204) {
				users.remove(position);
				adapter.notifyDataSetChanged();
				updateHandle();
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {
		}
	};

	private void updateHandle() {
		// Posts an ADD event carrying an empty GroupBean, which is the shape that refresh()
		// reloads on.
		EventGroupUpdate eventUpdate = new EventGroupUpdate();
		eventUpdate.index = 0;
		eventUpdate.object = new GroupBean();
		eventUpdate.type = "ADD";
		EventBus.getDefault().post(eventUpdate);
	}
}
