/*
 * Offers four ways to draw a polygon fence in a centred, cancelable dialog and reports the choice,
 * or a cancellation, through IPopFenceCreatePolygon. createDialog builds the dialog and stores it
 * in a static field. initView must follow, to attach the callback and the click, cancel and
 * dismiss listeners to that static dialog. With a callback set, each close reports once: a pick
 * calls its create method and then dismisses, a back press or outside tap goes through onCancel,
 * and any other dismissal reports canclePolygon from onDismiss.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;

import com.brivoro.cattle.R;

/**
 * 选则电子围栏多边形编辑类型
 */
public class PopFenceCreatePolygon extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

	private Context context = null;
	/**
	 * Holds the latest dialog from createDialog. initView and stop act on it rather than on this,
	 * and onDismiss clears it.
	 */
	private static PopFenceCreatePolygon dialog = null;
	
	/**
	 * Package-private; initView sets it, and every handler checks it for null before calling.
	 */
	IPopFenceCreatePolygon iPopFenceCreatePolygon;
	
	/**
	 * This is set once a mode is picked or the dialog is cancelled, so the dismissal that follows
	 * is not reported as a cancel. It is never reset, because createDialog builds a fresh dialog each time.
	 */
	private boolean isOpera = false;

	public PopFenceCreatePolygon(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Used by createDialog; unlike the one-argument constructor, it leaves context null.
	 */
	public PopFenceCreatePolygon(Context context, int theme) {
		super(context, theme);
	}

	public static PopFenceCreatePolygon createDialog(Context context) {
		dialog = new PopFenceCreatePolygon(context, R.style.ActionDialogStyle);
		
		dialog.setContentView(R.layout.layout_dialog_fence_add_polygon);
		
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		return dialog;
	}

	public PopFenceCreatePolygon initView(IPopFenceCreatePolygon iPopFenceCreatePolygon) {
		
		this.iPopFenceCreatePolygon = iPopFenceCreatePolygon;
		
		// The listeners go on the static dialog, which is this same instance when initView is
		// chained straight onto createDialog's result.
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		dialog.findViewById(R.id.ll_fence_create_polygon_hand).setOnClickListener(this);
		dialog.findViewById(R.id.ll_fence_create_polygon_paoma).setOnClickListener(this);
		dialog.findViewById(R.id.ll_fence_create_polygon_cehui).setOnClickListener(this);
		dialog.findViewById(R.id.ll_fence_create_polygon_jingque).setOnClickListener(this);
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_fence_create_polygon_hand:
			// Set before the callback so that the dismissal from stop is not reported as a cancel;
			// stop runs only when a callback exists.
			isOpera = true;
			if (iPopFenceCreatePolygon != null) {
				iPopFenceCreatePolygon.createHand();
				stop();
			}
			break;
		case R.id.ll_fence_create_polygon_paoma:
			isOpera = true;
			if (iPopFenceCreatePolygon != null) {
				iPopFenceCreatePolygon.createPaoma();
				stop();
			}
			break;
		case R.id.ll_fence_create_polygon_cehui:
			isOpera = true;
			if (iPopFenceCreatePolygon != null) {
				iPopFenceCreatePolygon.createChehui();
				stop();
			}
			break;
		case R.id.ll_fence_create_polygon_jingque:
			isOpera = true;
			if (iPopFenceCreatePolygon != null) {
				iPopFenceCreatePolygon.createJingque();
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
		// Does nothing once onDismiss has cleared the static reference, so repeated calls dismiss
		// at most once.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * A cancel is followed by a dismiss, so isOpera is set here to keep onDismiss from running
	 * canclePolygon again.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {// 此函是当点击其他地方取消dialog，dialog隐藏后触发
		if (iPopFenceCreatePolygon != null) {
			iPopFenceCreatePolygon.canclePolygon();
		}
		isOpera = true;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The static field is cleared only if it still refers to this dialog, so a newer dialog
		// from a later createDialog keeps its reference.
		if (PopFenceCreatePolygon.dialog == dialog) {
			PopFenceCreatePolygon.dialog = null;
		}
		// True only for a dismissal with no pick and no cancel, for example a direct call to stop
		// or dismiss.
		if (!isOpera) {
			if (iPopFenceCreatePolygon != null) {
				iPopFenceCreatePolygon.canclePolygon();
			}
		}
	}

	/**
	 * 围栏类型接口
	 */
	public interface IPopFenceCreatePolygon{
		
        /**
         * 取消绘制
         */
		void canclePolygon();
		
        /**
         * 手动绘制
         */
		void createHand();
		
        /**
         * 跑马绘制
         */
		void createPaoma();
		
        /**
         * 测绘绘制
         */
		void createChehui();
		
        /**
         * 精确绘制
         */
		void createJingque();
	 
	}
}
