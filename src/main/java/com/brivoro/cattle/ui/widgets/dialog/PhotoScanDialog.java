/*
 * Shows a full-screen dialog with a title line and an image loaded from a URL, and reports a tap
 * on the title back to the caller as an integer code. createDialog builds the dialog and puts the
 * title, URL and code into static fields, so whatever the most recent createDialog call stored is
 * what setListener and the click handler read. setListener must run after createDialog, and it
 * works on the statically held dialog. The theme constructor measures the screen width, which
 * setListener uses to size the image.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.app.ImgLoaderConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class PhotoScanDialog extends Dialog {


	private Context context = null;
	/**
	 * Static so that setListener, onTouchEvent and the click listener can reach the dialog; each
	 * createDialog call replaces it along with the three values below.
	 */
	private static PhotoScanDialog dialog;
	private static String imgUrl;
	private static String title;
	private static int what;

	public PhotoScanDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Screen width in pixels. Only the two-argument constructor sets it, so after the one-argument
	 * constructor it stays 0.
	 */
	private int width;

	public PhotoScanDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		// 获得屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        
        setOwnerActivity((Activity) context);
	}

	public static PhotoScanDialog createDialog(Context context, String title, String imgUrl, int what) {
		dialog = new PhotoScanDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.dialog_img);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(true);
		PhotoScanDialog.imgUrl = imgUrl;
		PhotoScanDialog.title = title;
		PhotoScanDialog.what = what;
		// Set after setContentView so the window fills its parent; FILL_PARENT is the older name
		// for MATCH_PARENT.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		return dialog;
	}

	private ImageView img_choose_photo;
	private TextView tv_change_photo;

	public void setListener(iDialog dialogCallback) {

		tv_change_photo = (TextView) dialog.findViewById(R.id.tv_change_photo);
		tv_change_photo.setText(title);
		
		img_choose_photo = (ImageView) dialog.findViewById(R.id.img_choose_photo);
		
		int screenWidth = width;
		ViewGroup.LayoutParams lp = img_choose_photo.getLayoutParams();   
		// The image is as wide as the screen and its height follows the content, capped at five
		// widths; for example, a 1080 px screen caps the height at 5400 px.
		lp.width=screenWidth;
		lp.height = LayoutParams.WRAP_CONTENT; 
		img_choose_photo.setLayoutParams(lp);
		img_choose_photo.setMaxWidth(screenWidth);
		img_choose_photo.setMaxHeight(screenWidth*5);
		
		ImageSize targetSize = new ImageSize(250, 250, 0);
			// Loads imgUrl into the view asynchronously, using the app's shared display options.
			ImageLoader.getInstance().displayImage(imgUrl, img_choose_photo, ImgLoaderConfig.imageLoaderOptionsDefault_Header());
		DialogListener listener = new DialogListener(dialogCallback);

		// Only the title text reports clicks; the image has no click handler.
		tv_change_photo.setOnClickListener(listener);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dismisses the statically held dialog, the last one created, before the normal touch
		// handling runs.
		dialog.dismiss();
		return super.onTouchEvent(event);
	}

	public class DialogListener implements View.OnClickListener {

		private iDialog dialogCallback;

		public DialogListener(iDialog dialogCallback) {
			this.dialogCallback = dialogCallback;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_change_photo:
				// Sends back the code given to createDialog, read from the static field when the
				// click happens.
				dialogCallback.click(what);
				break;
			default:
				break;
			}
		}
	}

	public interface iDialog {
		public void click(int what);
	}
}
