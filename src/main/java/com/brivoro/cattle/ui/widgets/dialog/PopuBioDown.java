/*
 * Drops a small popup below an anchor view with three sex options, passes the chosen code and
 * label to IBioDown, and then hides: male sends 1, female 2 and unknown 0. The constructor sets up
 * a focusable, outside-touchable window with a background drawable. It also adds a touch handler
 * that closes the popup when a finger lifts above the ll_popup block of its own content.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.brivoro.cattle.R;

public class PopuBioDown extends PopupWindow implements View.OnClickListener {
	private Context context;
	private View parent;
	private IBioDown iBioDown;

	public PopuBioDown(Context context, View parent, IBioDown iBioDown) {
		this.context = context;
		this.parent = parent;
		this.iBioDown = iBioDown;

		View view = View.inflate(context, R.layout.view_bio_down, null);

		// Fixed at 280 by 200 pixels, whatever the screen density.
		setWidth(280);
		setHeight(200);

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
				// getTop is measured in the content view's frame, the same frame as event.getY, so
				// a lift at y 40 above a block whose top is at 120 dismisses the popup.
				int height = view.findViewById(R.id.ll_popup).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Runs only for touches that no child handled; returning true consumes them.
				return true;
			}
		});

		initView(view);
	}

	private void initView(View view) {
		view.findViewById(R.id.ll_mail).setOnClickListener(this);
		view.findViewById(R.id.ll_femail).setOnClickListener(this);
		view.findViewById(R.id.ll_unknow).setOnClickListener(this);
	}

	private void initData() {

	}

	public void show() {
		// Anchored below parent; update then refreshes the shown popup with the current settings.
		showAsDropDown(parent);
		update();
	}

	public void hide() {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_mail:
			// With no callback the choice is ignored and the popup stays open.
			if (iBioDown != null) {
				iBioDown.sex(1, "雄");
				hide();
			}
			break;
		case R.id.ll_femail:
			if (iBioDown != null) {
				iBioDown.sex(2, "雌");
				hide();
			}
			break;
		case R.id.ll_unknow:
			if (iBioDown != null) {
				iBioDown.sex(0, "未知");
				hide();
			}
			break;

		default:
			break;
		}
	}

	public interface IBioDown {
		public void sex(int sexCode, String sexName);
	}
}
