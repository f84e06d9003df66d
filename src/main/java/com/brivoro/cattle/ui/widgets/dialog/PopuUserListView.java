/*
 * Drops a full-width list of users below an anchor view and gives the tapped UserBean to
 * IClickListener, then hides. In the constructor it inflates view_list, enables focus and outside
 * touches, and installs a touch handler that closes the popup when a finger lifts above the
 * ll_popup block. initView binds the ListView to AdapterListUser over the supplied array. show
 * anchors the popup below parent, and hide dismisses it.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.ui.adapter.AdapterListUser;

import java.util.ArrayList;

public class PopuUserListView extends PopupWindow implements AdapterView.OnItemClickListener {
	private Context context;
	private View parent;
	private IClickListener iClickListener;
	private ListView listView;
	private ArrayList<UserBean> arrays;
	private AdapterListUser adapter;

	@SuppressWarnings("deprecation")
	public PopuUserListView(Context context, View parent, IClickListener iClickListener, ArrayList<UserBean> arrays) {
		this.context = context;
		this.parent = parent;
		this.iClickListener = iClickListener;
		// The adapter uses this same list, so row positions follow its order.
		this.arrays = arrays;

		View view = View.inflate(context, R.layout.view_list, null);

		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		// 新建一个背景色然后再设透明
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);

		// 设置Popuwindow的视图区域
		setContentView(view);

		// 点击内容区域上方时关闭弹窗
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both values are in the content view's coordinates; a lift at y 50 with the
				// block's top at 150 dismisses the popup.
				int height = view.findViewById(R.id.ll_popup).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Touches reaching here are always consumed.
				return true;
			}
		});

		initView(view);
	}

	private void initView(View view) {

		listView = (ListView) view.findViewById(R.id.listView);

		adapter = new AdapterListUser(context, arrays);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void initData() {

	}

	public void show() {
		// After anchoring below parent, update refreshes the visible popup.
		showAsDropDown(parent);
		update();
	}

	public void hide() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 获取点击的用户
		UserBean userBean = (UserBean) parent.getItemAtPosition(position);

		// Not null-checked; the listener runs before the popup is hidden.
		iClickListener.onClick(userBean);
		hide();
	}
}
