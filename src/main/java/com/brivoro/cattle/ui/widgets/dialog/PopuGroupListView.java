/*
 * Drops a full-width list of groups below an anchor view and passes the tapped GroupBean to
 * IClickListener before hiding. The constructor inflates view_list, makes the window focusable and
 * outside-touchable, and dismisses it when a finger lifts above the ll_popup block. It then fills
 * the ListView through AdapterListGroup over the supplied array. show anchors the popup below
 * parent, and hide dismisses it.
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
import com.brivoro.cattle.ui.adapter.AdapterListGroup;
import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;

public class PopuGroupListView extends PopupWindow implements AdapterView.OnItemClickListener {
	private Context context;
	private View parent;
	private IClickListener iClickListener;
	private ListView listView;
	private ArrayList<GroupBean> arrays;
	private AdapterListGroup adapter;

	@SuppressWarnings("deprecation")
	public PopuGroupListView(Context context, View parent, IClickListener iClickListener, ArrayList<GroupBean> arrays) {
		this.context = context;
		this.parent = parent;
		this.iClickListener = iClickListener;
		// The same list object backs the adapter, so its order defines the row positions.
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
				// Compares the lift position with the top of ll_popup, both in the content view's
				// frame; y 20 against a top of 90 dismisses the popup.
				int height = view.findViewById(R.id.ll_popup).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch reaching this handler is consumed, whether or not it dismissed the
				// popup.
				return true;
			}
		});

		initView(view);
	}

	private void initView(View view) {

		listView = (ListView) view.findViewById(R.id.listView);

		adapter = new AdapterListGroup(context, arrays);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void initData() {

	}

	public void show() {
		// update follows showAsDropDown to refresh the now visible popup.
		showAsDropDown(parent);
		update();
	}

	public void hide() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 获取点击的分组
		GroupBean groupBean = (GroupBean) parent.getItemAtPosition(position);

		// Invoked without a null check, and before hide.
		iClickListener.onClick(groupBean);
		hide();
	}
}
