/*
 * Drops a full-width list of plain strings below an anchor view, using the gray list layout, and
 * passes the tapped string to IClickListener before hiding. The constructor sets focus and
 * outside-touch handling, adds a touch handler that dismisses on a lift above ll_popup, and binds
 * AdapterSetChoice to the array. show and hide are thin wrappers over showAsDropDown and dismiss.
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
import com.brivoro.cattle.ui.adapter.AdapterSetChoice;

public class PopuSetListView extends PopupWindow implements AdapterView.OnItemClickListener {
	private Context context;
	private View parent;
	private IClickListener iClickListener;
	private ListView listView;
	private String[] arrays;
	private AdapterSetChoice adapter;

	@SuppressWarnings("deprecation")
	public PopuSetListView(Context context, View parent, IClickListener iClickListener, String[] arrays) {
		this.context = context;
		this.parent = parent;
		this.iClickListener = iClickListener;
		// Array held by reference and given to AdapterSetChoice; row positions are its indices.
		this.arrays = arrays;

		View view = View.inflate(context, R.layout.view_list_gray, null);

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
				// The touch y and the block's top are both relative to the content view; a lift at
				// y 10 with the top at 60 closes the popup.
				int height = view.findViewById(R.id.ll_popup).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// The touch is consumed either way.
				return true;
			}
		});

		initView(view);
	}

	private void initView(View view) {

		listView = (ListView) view.findViewById(R.id.listView);

		adapter = new AdapterSetChoice(context, arrays);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void initData() {

	}

	public void show() {
		// Shown below parent, then refreshed with update.
		showAsDropDown(parent);
		update();
	}

	public void hide() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 获取点击的字符串
		String str = (String) parent.getItemAtPosition(position);

		// Called unchecked and before hide, so iClickListener must not be null.
		iClickListener.onClick(str);
		hide();
	}
}
