/*
 * Drops a full-width list of devices below an anchor view, hands the tapped DeviceBean to
 * IClickListener, and then hides. The constructor does all the setup: it inflates view_list, makes
 * the popup focusable and outside-touchable, and closes it when a finger lifts above the ll_popup
 * block. initView then binds the list to an adapter over the given array. show and hide wrap
 * showAsDropDown and dismiss.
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
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.ui.adapter.AdapterPopListDevice;

import java.util.ArrayList;

public class PopuDeviceListView extends PopupWindow implements AdapterView.OnItemClickListener {
	private Context context;
	private View parent;
	private IClickListener iClickListener;
	private ListView listView;
	private ArrayList<DeviceBean> arrays;
	private AdapterPopListDevice adapter;

	@SuppressWarnings("deprecation")
	public PopuDeviceListView(Context context, View parent, IClickListener iClickListener, ArrayList<DeviceBean> arrays) {
		this.context = context;
		this.parent = parent;
		this.iClickListener = iClickListener;
		// Kept by reference; initView builds the adapter from this same list.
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
				// The block's top and the touch y share the content view's frame; a lift at y 30
				// with the top at 100 closes the popup.
				int height = view.findViewById(R.id.ll_popup).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Consumes touches on the content view that no row handled.
				return true;
			}
		});

		initView(view);
	}

	private void initView(View view) {

		listView = (ListView) view.findViewById(R.id.listView);

		adapter = new AdapterPopListDevice(context, arrays);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void initData() {

	}

	public void show() {
		// update refreshes the popup after it is anchored below parent.
		showAsDropDown(parent);
		update();
	}

	public void hide() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 获取点击的设备
		DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);

		// The listener is not null-checked here and is called before hide, so it runs while the
		// popup is still showing.
		iClickListener.onClick(deviceBean);
		hide();
	}
}
