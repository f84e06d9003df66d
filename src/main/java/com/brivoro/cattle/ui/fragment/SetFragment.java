/*
 * Drives the settings screen: it shows the app version, a stored user name and two counts, and
 * routes row taps to other activities or to a logout confirmation. initData fills the version and
 * name, then calls refreshData. refreshData always starts the camel-count task, plus either the
 * group-count or the user-count task depending on the role. Each task reports back through the
 * matching success or failed callback, and each callback ends in refreshComplete. Logout clears
 * the app cache and sends a broadcast that receivers use to return to login.
 */
package com.brivoro.cattle.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.task.CamelCountTask;
import com.brivoro.cattle.task.GroupCountTask;
import com.brivoro.cattle.task.UserCountTask;
import com.brivoro.cattle.ui.activity.AboutUsActivity;
import com.brivoro.cattle.ui.activity.BioLibraryActivity;
import com.brivoro.cattle.ui.activity.FeedbackAndHelpActivity;
import com.brivoro.cattle.ui.activity.MessageNewActivity;
import com.brivoro.cattle.ui.activity.UpdateActivity;
import com.brivoro.cattle.ui.activity.UserSettingActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.app.OSUtils;

public class SetFragment extends BaseToolbarFragment implements ToolBarClick, GroupCountTask.IGroupCountTask, CamelCountTask.ICamelCountTask, UserCountTask.IUserCountTask {
	private View mView;
	private TextView tv_camel_count;
	private TextView tv_group_count;
	private TextView tv_user_name;
	private TextView tv_version;

	public static BaseToolbarFragment newInstance() {
		BaseToolbarFragment fragment = new SetFragment();
		return fragment;
	}

	/**
	 * No toolbar setup is done here, so the ToolBarClick callbacks below have nothing to respond
	 * to.
	 */
	@Override
	protected void initToolBar() {
	}

	@Override
	protected View initView(ViewGroup container) {
		mView = getLayoutInflater().inflate(R.layout.fragment_set, container, false);

		mView.findViewById(R.id.rl_bio_param).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_about).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_feedback).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_set).setOnClickListener(this);
		mView.findViewById(R.id.rl_app_update).setOnClickListener(this);
		tv_camel_count = (TextView) mView.findViewById(R.id.tv_camel_count);
		tv_group_count = (TextView) mView.findViewById(R.id.tv_group_count);
		// The button and the row both lead to the same logout confirmation.
		mView.findViewById(R.id.btn_submmit).setOnClickListener(this);
		mView.findViewById(R.id.rl_submmit).setOnClickListener(this);

		tv_user_name = (TextView) mView.findViewById(R.id.tv_user_name);
		tv_version = (TextView) mView.findViewById(R.id.tv_version);

		mView.findViewById(R.id.img_header).setOnClickListener(this);
		mView.findViewById(R.id.ll_user).setOnClickListener(this);
		return mView;
	}

	@Override
	protected void clickListener(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_submmit:
			alertExit();
			break;
		case R.id.img_header:
			intent = new Intent(activity, UserSettingActivity.class);
			break;
		case R.id.rl_app_update:
			intent = new Intent(activity, UpdateActivity.class);
			break;
		case R.id.rl_app_feedback:
			intent = new Intent(activity, FeedbackAndHelpActivity.class);
			break;
		case R.id.rl_app_about:
			intent = new Intent(activity, AboutUsActivity.class);
			break;
		case R.id.rl_bio_param:
			intent = new Intent(activity, BioLibraryActivity.class);
			break;
		case R.id.rl_app_set:
			intent = new Intent(activity, MessageNewActivity.class);
			break;
		case R.id.rl_submmit:
			alertExit();
			break;
		}
		if (null != intent) {
			startActivity(intent);
		}
	}

	/**
	 * Logout happens only through clickConfirm; dismissing the dialog in any other way leaves the
	 * session unchanged.
	 */
	private void alertExit() {
		NormalDialog dialog = NormalDialog.createDialog(activity);
		NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {

			@Override
			public void clickConfirm() {
				exitLogin();
			}
		};
		dialog.setListener(clickListener);
		dialog.setTitle("注销");
		dialog.setContent("确认退出登录？");
		dialog.setButton("确认");
		dialog.show();
	}

	private void exitLogin() {
		// The cache is cleared before the broadcast, so whatever reacts to it sees the logged-out
		// state.
		CamelApp.mInstance.exitCache();
		// Implicit broadcast keyed by this action string; only receivers registered for the exact
		// action respond.
		Intent intentBroadCoast = new Intent("com.brivoro.cattle.broadcast.login.ReLoginReceiver");
		CamelApp.mInstance.sendBroadcast(intentBroadCoast);
	}

	private void setAppVersion() {
		String version = OSUtils.getAppVersionName(activity);
		// Prefixes the version name; for example, "1.2" is shown as "V 1.2".
		tv_version.setText("V " + version);
	}

	@Override
	protected void initData(boolean hasRestoreInstance) {
		super.initData(hasRestoreInstance);
		// Version, stored user name and counts are filled on init; refreshData loads the counts
		// again.
		setAppVersion();
		setUserInfo();
		refreshData();
	}

	public void refreshData() {
		getCamelCount();
		// The second count depends on the role, and both results land in tv_group_count, so that
		// view shows groups for the user role and users otherwise.
		if (CamelApp.mInstance.roleIsUser()) {
			getGroupCount();
		} else {
			getUserCount();
		}
	}

	public void setUserInfo() {
		// Falls back to the default_value string when nothing is stored under this key.
		String name = (String) CamelApp.mInstance.getSP("X01000A", "_1000_10002", getString(R.string.default_value));
		tv_user_name.setText(name);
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

	public void getCamelCount() {
		CamelCountTask camelCountTask = new CamelCountTask(this);
		// Runs on the thread-pool executor, so this task and the group or user task can run at the
		// same time instead of queueing serially.
		camelCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getGroupCount() {
		GroupCountTask groupCountTask = new GroupCountTask(this);
		groupCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getUserCount() {
		UserCountTask userCountTask = new UserCountTask(this);
		userCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void successCamel(int count) {
		// Concatenating with "" turns the int into text; for example, 12 becomes "12". A failure
		// leaves the previous text in place.
		tv_camel_count.setText("" + count);
		refreshComplete();
	}

	@Override
	public void failedCamel() {
		refreshComplete();
	}

	@Override
	public void successGroup(int count) {
		tv_group_count.setText("" + count);
		refreshComplete();
	}

	@Override
	public void failedGroup() {
		refreshComplete();
	}

	/**
	 * Called at the end of every success and failure callback; it currently does nothing.
	 */
	private void refreshComplete() {
	}

	@Override
	public void successUser(int count) {
		// Writes to the same view as successGroup, because only one of the two tasks is started
		// per refresh.
		tv_group_count.setText("" + count);
		refreshComplete();
	}

	@Override
	public void failedUser() {
		refreshComplete();
	}
}
