/*
 * Wraps ProgressDialog as a spinner showing the given message, with no title and a light holo
 * theme; touches outside it do not dismiss it.
 */
package com.brivoro.cattle.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

public class WaitLoadingDialog extends ProgressDialog {
	public WaitLoadingDialog(Context context, String msg) {
		super(context,ProgressDialog.THEME_HOLO_LIGHT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage(msg);
	}
}
