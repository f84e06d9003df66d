/*
 * Drops a list of fences below an anchor view in a focusable popup and reports the tapped row's
 * index to the owner through IFencePopAllSelect. Each showPopupWindow call inflates a fresh
 * layout, adapter and popup and replaces the ones held in the fields. The adapter calls back
 * onItemClick, which reports the position and dismisses the popup. Every dismissal, including the
 * one after a pick, also calls dismissFenceSelect.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.ui.adapter.recycle.AdapterFenceAllSelect;
import com.brivoro.cattle.ui.adapter.recycle.OnItemClickListener;

import java.util.ArrayList;

public class PopFenceAllSelect implements OnItemClickListener {

	private PopupWindow popupWindow = null;

	private AdapterFenceAllSelect adapter;

	private Activity activity;

	private IFencePopAllSelect iFencePopAllSelect;

	public PopFenceAllSelect(Activity activity, IFencePopAllSelect iFencePopAllSelect) {
		this.activity = activity;
		this.iFencePopAllSelect = iFencePopAllSelect;
	}

	@SuppressWarnings("deprecation")
	public void showPopupWindow(View view, ArrayList<FenceBean> fences) {

		WindowManager windowManager = activity.getWindowManager();
		windowManager.getDefaultDisplay();

		View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_fence_all_select, null);

		// 设置View的显示数据与事件相应。
		RecyclerView recycle_view = (RecyclerView) contentView.findViewById(R.id.recycle_view);

		recycle_view.setLayoutManager(new LinearLayoutManager(activity));

		// Positions reported later are indices into this list as passed in.
		adapter = new AdapterFenceAllSelect(activity, fences);
		adapter.setOnItemClickListener(this);
		recycle_view.setAdapter(adapter);

		// 创建PopupWindow对象，其中：
		// 第一个参数contentView 弹出窗口的布局界面，通常是一个View或者布局的id
		// 第二三个参数用于指定弹出窗口的宽度和高度，可以直接指定，也可以使用LayoutParams的两个常量（FILL_PARENT、WRAP_CONTENT）
		// 第四个参数focusable 窗口是否需要获得焦点
		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		// 设置弹窗可触摸
		popupWindow.setTouchable(true);

		// Runs on every dismissal, so after a row pick the owner receives selectFenceSelect first
		// and dismissFenceSelect second.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				iFencePopAllSelect.dismissFenceSelect();
			}
		});

		// 以下拉的方式显示，并且可以设置显示的位置
		popupWindow.showAsDropDown(view);
		popupWindow.update();
	}

	public interface IFencePopAllSelect {
		void selectFenceSelect(int position);

		void dismissFenceSelect();
	}

	@Override
	public void onItemClick(View view, int position) {
		// With no callback the click is ignored and the popup stays open.
		if (iFencePopAllSelect != null) {
			iFencePopAllSelect.selectFenceSelect(position);
			if (popupWindow != null) {
				popupWindow.dismiss();
				// Cleared so that a further click before the next showPopupWindow skips the
				// dismiss.
				popupWindow = null;
			}
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
	}
}
