/*
 * Asks whether a new fence should be a polygon, a rectangle or a circle in a centred, cancelable
 * dialog, and reports the choice or a cancellation through IPopFenceCreateStep1. The caller chains
 * createDialog, which builds the dialog and keeps it in a static field, with initView, which
 * attaches the callback and the listeners to that dialog. A pick calls its create method and then
 * dismisses through stop. A cancel reports from onCancel, and any other dismissal reports from
 * onDismiss, with isOpera ensuring one report per close.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;

import com.brivoro.cattle.R;

/**
 * 选则电子围栏编辑类型
 */
public class PopFenceCreateStep1 extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

	private Context context = null;
	/**
	 * Latest dialog from createDialog; initView and stop use it, and onDismiss resets it to null.
	 */
	private static PopFenceCreateStep1 dialog = null;
	
	IPopFenceCreateStep1 iPopFenceCreateStep1;
	
	/**
	 * True once a shape is picked or the dialog is cancelled, so the dismissal that follows does not call cancleStep1.
	 */
	private boolean isOpera = false;

	public PopFenceCreateStep1(Context context) {
		super(context);
		this.context = context;
	}

	public PopFenceCreateStep1(Context context, int theme) {
		// The constructor createDialog uses; context stays null on this path.
		super(context, theme);
	}

	public static PopFenceCreateStep1 createDialog(Context context) {
		dialog = new PopFenceCreateStep1(context, R.style.ActionDialogStyle);
		
		dialog.setContentView(R.layout.layout_dialog_fence_add_step_1);
		
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		return dialog;
	}

	public PopFenceCreateStep1 initView(IPopFenceCreateStep1 iPopFenceCreateStep1) {
		
		this.iPopFenceCreateStep1 = iPopFenceCreateStep1;
		
		// Registered on the static dialog, so initView must come after createDialog.
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		dialog.findViewById(R.id.ll_fence_create_polygon).setOnClickListener(this);
		dialog.findViewById(R.id.ll_fence_create_rectangle).setOnClickListener(this);
		dialog.findViewById(R.id.ll_fence_create_circle).setOnClickListener(this);
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_fence_create_polygon:
			// Marked before the callback so the dismissal triggered by stop skips cancleStep1.
			isOpera = true;
			if (iPopFenceCreateStep1 != null) {
				iPopFenceCreateStep1.createPolygon();
				stop();
			}
			break;
		case R.id.ll_fence_create_rectangle:
			isOpera = true;
			if (iPopFenceCreateStep1 != null) {
				iPopFenceCreateStep1.createRectangle();
				stop();
			}
			break;
		case R.id.ll_fence_create_circle:
			isOpera = true;
			if (iPopFenceCreateStep1 != null) {
				iPopFenceCreateStep1.createCircle();
				stop();
			}
			break;

		default:
			break;
		}
	}

	public void show() {
		super.show();
		if (dialog == null) {
		}
	}

	/**
	 * 停止dialog
	 */
	public void stop() {
		// Dismisses only while a live dialog is held; after onDismiss the reference is null and
		// the call does nothing.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Back or an outside tap cancels and then dismisses; cancleStep1 is called once, here, for one
	 * cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {// 此函是当点击其他地方取消dialog，dialog隐藏后触发
		if (iPopFenceCreateStep1 != null) {
			iPopFenceCreateStep1.cancleStep1();
		}
		isOpera = true;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The static field is reset only when it matches the dismissed dialog, so a newer dialog
		// stays referenced.
		if (PopFenceCreateStep1.dialog == dialog) {
			PopFenceCreateStep1.dialog = null;
		}
		// Reached with isOpera false only when the dialog closes without a pick or cancel, such as
		// a direct stop call.
		if (!isOpera) {
			if (iPopFenceCreateStep1 != null) {
				iPopFenceCreateStep1.cancleStep1();
			}
		}
	}

	/**
	 * 围栏类型接口
	 */
	public interface IPopFenceCreateStep1{
		
        /**
         * 取消步骤1回调
         */
		void cancleStep1();
		
        /**
         * 多边形
         */
		void createPolygon();
		
        /**
         * 长方形
         */
		void createRectangle();
		
        /**
         * 圆形
         */
		void createCircle();
	 
	}
}
