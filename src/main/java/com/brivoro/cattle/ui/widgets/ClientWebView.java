/*
 * A WebView whose instances all start with JavaScript and zoom enabled, and which can load a URL
 * while a ProgressBar tracks the page's load progress.
 */
package com.brivoro.cattle.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ClientWebView extends WebView {

	private Context context = null;

	/**
	 * The other constructors delegate here, so attribute sets and style arguments never reach
	 * WebView and each instance is set up only by init.
	 */
	public ClientWebView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ClientWebView(Context context, AttributeSet attr) {
		this(context);
	}

	public ClientWebView(Context context, AttributeSet attrs, int defStyle) {
		this(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ClientWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		this(context);
	}

	public ClientWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
		this(context);
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);

	}

	/**
	 * This replaces any earlier WebChromeClient before loading starts, and pb must not be null
	 * because the callback calls it on every progress step.
	 */
	public void setloadUrlListener(String url,final ProgressBar pb) {

		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pb.setProgress(newProgress);
				// Only a progress of exactly 100 hides the bar, and nothing here makes it visible
				// again.
				if (newProgress == 100) {
					pb.setVisibility(View.GONE);
				} 
				super.onProgressChanged(view, newProgress);
			}
		});

		loadUrl(url);
	}

}
