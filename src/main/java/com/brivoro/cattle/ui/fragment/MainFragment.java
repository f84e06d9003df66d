/*
 * Shows the home screen with a count label, live weather fields, a help-call entry and a
 * navigation entry, and wires its toolbar's right text to a QR scanner. initView must run before
 * setWeather, because it looks up the TextViews that setWeather writes to. Taps go through
 * clickListener: the call entry leads to callHelp, which checks the CALL_PHONE grant and then
 * either dials or asks for the permission. The navigation entry builds a list of CamelBean items
 * and hands it to NaviMapActivity. A scan result returns through onActivityResult under request
 * code 15 and is only logged.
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
import android.widget.TextView;

import com.amap.api.services.weather.LocalWeatherLive;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.CamelBean;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.L;
import com.qrcode.zxing.CaptureActivity;

import java.util.ArrayList;

public class MainFragment extends BaseToolbarFragment implements ToolBarClick {

	private View mView;
	/**
	 * Request code passed with the CALL_PHONE permission request.
	 */
	protected static final int REQUEST_CALL_ACCESS_PERMISSION = 103;
	private TextView tv_camel_num;
	private TextView tv_weather;
	private TextView tv_temperature;
	private TextView tv_wind;
	private TextView tv_humidity;
	private TextView tv_city;

	public static BaseToolbarFragment newInstance() {
		BaseToolbarFragment fragment = new MainFragment();
		return fragment;
	}

	@Override
	protected View initView(ViewGroup container) {
		mView = getLayoutInflater().inflate(R.layout.fragment_main, container, false);

		// All the views below are cached in fields so that setWeather can update them later
		// without looking them up again.
		tv_camel_num = (TextView) mView.findViewById(R.id.tv_camel_num);

		tv_weather = (TextView) mView.findViewById(R.id.tv_weather);
		tv_temperature = (TextView) mView.findViewById(R.id.tv_temperature);
		tv_wind = (TextView) mView.findViewById(R.id.tv_wind);
		tv_humidity = (TextView) mView.findViewById(R.id.tv_humidity);
		tv_city = (TextView) mView.findViewById(R.id.tv_city);

		// Both entries route to clickListener through the base fragment's click handling, where
		// the view id picks the action.
		mView.findViewById(R.id.ll_scan_camel).setOnClickListener(this);
		mView.findViewById(R.id.tv_call).setOnClickListener(this);

		return mView;
	}

	/**
	 * Builds five CamelBean entries, each offset from a base coordinate by its index, and passes
	 * them as a Serializable-style extra under "DATA". For example, i = 2 gives lat 39.761 + 0.22
	 * = 39.981, lng 116.434 + 0.2 = 116.634, and deviceId "2222222466".
	 */
	private void goIntentNavi() {
		Intent intent = new Intent(activity, NaviMapActivity.class);
		ArrayList<CamelBean> arrays = new ArrayList<CamelBean>();
		double lat = 39.761;
		double lng = 116.434;
		for (int i = 0; i < 5; i++) {
			CamelBean camelBean = new CamelBean();
			camelBean.id = i;
			camelBean.address = "模拟城市" + i;
			// With i = 0 the product is 0, so the first entry's deviceId is "0".
			camelBean.deviceId = 1111111233L * i + "";
			camelBean.distance = "34354656km";
			camelBean.lat = lat + 0.11 * i;
			camelBean.lng = lng + 0.1 * i;
			arrays.add(camelBean);
		}
		intent.putExtra("DATA", arrays);
		startActivity(intent);
	}

	@Override
	protected void initToolBar() {
		// Sets the menu icon and app name, with the right-hand text visible; the visibility flags
		// control which toolbar parts show.
		setBarStyle(getResources().getDrawable(R.drawable.ic_menu), this.getString(R.string.app_name), "扫一扫", null, invisible, visible, visible, gone);
		setToolbarClick(this);
	}

	@Override
	protected void clickListener(View v) {
		switch (v.getId()) {
		case R.id.tv_call:
			callHelp();
			break;
		case R.id.ll_scan_camel:// 导航
			goIntentNavi();
			break;
		}
	}

	@Override
	protected void initData(boolean hasRestoreInstance) {
		super.initData(hasRestoreInstance);
	}

	@Override
	public void leftImgClick() {
	}

	@Override
	public void rightImgClick() {
	}

	@Override
	public void rightTextClick() {// 扫一扫
		// Request code 15 must match the check in onActivityResult, or the scan result is ignored.
		startActivityForResult(new Intent(activity, CaptureActivity.class), 15);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is read only for code 15 with RESULT_OK; a cancelled scan or any other code
		// falls through silently.
		if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("ret_scan");
			L.i(result);
		}
	}

	/**
	 * Precondition: initView must already have run, otherwise these fields are null. Units are
	 * appended as text; for example, temperature "25" is shown as "25°", wind power gets "级" and
	 * humidity gets "%".
	 */
	public void setWeather(LocalWeatherLive weatherlive) {
		tv_weather.setText(weatherlive.getWeather());
		tv_temperature.setText(weatherlive.getTemperature() + "°");
		tv_wind.setText(weatherlive.getWindPower() + "级");
		tv_humidity.setText(weatherlive.getHumidity() + "%");
		tv_city.setText(weatherlive.getCity());
	}

	private void callHelp1() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			requestPermission(Manifest.permission.CALL_PHONE, getString(R.string.permission_rationale), REQUEST_CALL_ACCESS_PERMISSION);
		} else {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1001011"));
			startActivity(intent);
		}
	}

	/**
	 * Shows the rationale dialog first only when the system reports that a rationale should be
	 * shown; otherwise it requests directly. The request goes through the host activity, so the
	 * grant result is delivered there rather than to this fragment.
	 */
	protected void requestPermission(final String permission, String rationale, final int requestCode) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			new AlertDialog.Builder(activity).setTitle(R.string.permission_dialog_title).setMessage(rationale).setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Runs only when the user confirms; the cancel button just closes the dialog
					// and requests nothing.
					ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
				}
			}).setNegativeButton(R.string.permission_dialog_cancel, null).create().show();
		} else {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		}
	}

	private void callHelp() {
		// Dials straight away when the grant is present; otherwise it requests the permission
		// without placing the call.
		if (checkPermission()) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1001011"));
			startActivity(intent);

		} else {
			requestPermission(Manifest.permission.CALL_PHONE, getString(R.string.permission_rationale), REQUEST_CALL_ACCESS_PERMISSION);
		}
	}

	public boolean checkPermission() {
		// Asks the PackageManager whether this app's package holds CALL_PHONE, and compares the
		// answer to PERMISSION_GRANTED.
		return activity.getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
}
