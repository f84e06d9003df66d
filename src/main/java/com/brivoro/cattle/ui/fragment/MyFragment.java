/*
 * Runs the profile screen: a list of rows that open other activities, plus an avatar row that
 * starts a pick-then-crop flow. Tapping the avatar opens a PhotoScanDialog. Choosing its option 0
 * checks READ_EXTERNAL_STORAGE and launches a single-photo picker. The picker result (request code
 * 201) becomes a source Uri for a square crop into the cache directory. The crop result (request
 * code 6709) is handled by handleCrop. The picker and the cropper are both started on the host
 * activity, so their results reach onActivityResult through it.
 */
package com.brivoro.cattle.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.crop.Crop;
import cc.dagger.photopicker.picker.Load;
import cc.dagger.photopicker.picker.PhotoFilter;
import cc.dagger.photopicker.picker.PhotoSelectBuilder;
import cc.dagger.photopicker.utils.UILImageLoader;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.AboutUsActivity;
import com.brivoro.cattle.ui.activity.FeedbackActivity;
import com.brivoro.cattle.ui.activity.GroupActivity;
import com.brivoro.cattle.ui.activity.UpdateActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.PhotoScanDialog;

import java.io.File;
import java.util.ArrayList;

public class MyFragment extends BaseToolbarFragment implements ToolBarClick {
	private View mView;
	/**
	 * Holds the latest dialog, so the listener can dismiss it before acting.
	 */
	private PhotoScanDialog dialog;
	protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

	public static BaseToolbarFragment newInstance() {
		BaseToolbarFragment fragment = new MyFragment();
		return fragment;
	}

	@Override
	protected View initView(ViewGroup container) {
		mView = getLayoutInflater().inflate(R.layout.fragment_my, container, false);
		mView.findViewById(R.id.rl_user_img).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_about).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_feedback).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_update).setOnClickListener(this);
		mView.findViewById(R.id.rl_user_name).setOnClickListener(this);
		return mView;
	}

	@Override
	protected void initToolBar() {
		setBarStyle(getResources().getDrawable(R.drawable.ic_menu), "个人中心", "", null, invisible, visible, invisible, gone);
		setToolbarClick(this);
	}

	@Override
	protected void clickListener(View v) {
		// Stays null for the avatar row, so only the navigation rows reach startActivity below.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rl_user_img:// 设置头像
			// Passes an empty image url and what = 0; the dialog's click callback reports which
			// option was chosen.
			showSelect("", 0, "更换头像");
			break;

		case R.id.rl_user_name:
			intent = new Intent(activity, GroupActivity.class);
			break;
		case R.id.rl_app_update:
			intent = new Intent(activity, UpdateActivity.class);
			break;
		case R.id.rl_app_feedback:
			intent = new Intent(activity, FeedbackActivity.class);
			break;
		case R.id.rl_app_about:
			intent = new Intent(activity, AboutUsActivity.class);
			break;
		}
		if (null != intent) {
			startActivity(intent);
		}
	}

	private void showSelect(String imgUrl, int what, String title) {
		PhotoScanDialog.iDialog iDialog = new PhotoScanDialog.iDialog() {

			@Override
			public void click(int what) {
				if (null != dialog) {
					dialog.dismiss();
				}
				// Only option 0 does anything; any other value just dismisses the dialog.
				switch (what) {
				case 0:// 选择图片
					pickImage();
					break;

				}
			}
		};
		dialog = PhotoScanDialog.createDialog(activity, title, imgUrl, what);
		dialog.setListener(iDialog);
		dialog.show();
	}

	private void pickImage() {
		// The runtime check applies from API 16 (JELLY_BEAN) up; below that the picker starts at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
		} else {
			// Re-initialises the picker with a UIL-based loader on each pick, before load() is
			// used.
			PhotoPicker.init(new UILImageLoader(activity), null);
			// Shows a camera tile, hides GIFs, filters by minSize(2048) and lays out three
			// columns; single() limits the choice to one photo.
			Load load = PhotoPicker.load().showCamera(true)
					.filter(PhotoFilter.build().showGif(false).minSize(2048))
					.gridColumns(3);
			PhotoSelectBuilder builder = load.single();
			builder.start(activity);
		}

	}

	@Override
	public void leftImgClick() {
	}

	@Override
	public void rightImgClick() {
	}

	@Override
	public void rightTextClick() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Joins the returned paths into one trimmed string and uses it as the crop source file.
		if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> mSelectPath = data.getStringArrayListExtra("select_result");
			StringBuilder sb = new StringBuilder();
			for (String p : mSelectPath) {
				sb.append(p);
			}
			Uri source = Uri.fromFile(new File(sb.toString().trim()));
			beginCrop(source);
		}
		// Checked separately from the picker branch, so the crop result is handled whatever its
		// resultCode.
		if (requestCode == 6709) {
			handleCrop(resultCode, data);
		}
	}

	private void beginCrop(Uri source) {
		// The destination is always the same "cropped" file in the cache dir, so each crop
		// replaces the previous one.
		Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(activity);
	}

	private void handleCrop(int resultCode, Intent result) {
		// 404 is the crop error result
		if (resultCode == 404) {
			// Only the error code produces feedback; any other resultCode is ignored here.
			Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the rationale check used on the home screen, this always shows the explanation dialog
	 * first. The system request is made only if the user confirms.
	 */
	protected void requestPermission(final String permission, String rationale, final int requestCode) {

		new AlertDialog.Builder(activity).setTitle(R.string.permission_dialog_title).setMessage(rationale).setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
			}
		}).setNegativeButton(R.string.permission_dialog_cancel, null).create().show();

	}
}
