/*
 * Screen that shows the app version and offers two rows: the version row checks the storage write
 * permission and, once it is granted, calls checkApkCode(true), while the offline-map row opens
 * OfflineMapActivity. If the permission is denied, it is requested again when the system reports
 * that a rationale should be shown; otherwise the user gets a toast and is sent to the app's
 * settings.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.map.offline.OfflineMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.app.OSUtils;
import com.elbelix.library.StatusBarUtil;

public class UpdateActivity extends BaseActivity implements ToolBarClick {

    private TextView tv_app_ver;
    /**
     * Evaluates to 272.
     */
    private static final int REQUEST_CODE = 16 * 16 + 16;
    /**
     * Evaluates to 273; onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE_PERMISSION = 16 * 16 + 17;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update);
        setToolBar();

        tv_app_ver = (TextView) findViewById(R.id.tv_app_ver);
        findViewById(R.id.rl_app_ver).setOnClickListener(this);
        findViewById(R.id.rl_offline_map).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "更新下载", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    protected void initData() {
        getVersion();
    }


    /**
     * Shows the version as "V " plus the version name; if OSUtils throws, the text view keeps its
     * layout text.
     */
    private void getVersion() {
        String ver;
        try {
            ver = OSUtils.getAppVersionName(activity);
            tv_app_ver.setText("V " + ver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void clickListener(View v) {
        // Only the offline-map row sets intent, so the version row starts no activity here.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_app_ver:
                initPermission();
                break;
            case R.id.rl_offline_map:
                intent = new Intent(activity, OfflineMapActivity.class);
                break;
        }
        if (intent != null)
            startActivity(intent);
    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {
    }

    @Override
    public void rightTextClick() {
    }

    /**
     * With the permission already granted, checkApkCode(true) runs at once; otherwise the system
     * dialog is shown and the answer arrives in onRequestPermissionsResult.
     */
    private void initPermission() {

        //判断是否有该权限
        int flag = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (flag != PackageManager.PERMISSION_GRANTED) {
            //申请文件写入权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
        } else {
            checkApkCode(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is read, matching the single permission requested; an empty result
        // array is ignored.
        if (REQUEST_CODE_PERMISSION == requestCode && grantResults.length > 0) {

            switch (grantResults[0]) {

                //允许
                case PackageManager.PERMISSION_GRANTED:
                    checkApkCode(true);
                    break;

                //不允许
                case PackageManager.PERMISSION_DENIED:

                    //判断是否还能再次请求权限
                    boolean isSecondRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // When no rationale is due, as after the user chose not to be asked again, a
                    // new request would show no dialog, so the app settings page is opened
                    // instead.
                    if (isSecondRequest) {
                        //再次请求
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
                    } else if (!isSecondRequest) {
                        toast("为更好体验请开启文件写入权限");

                        getAppDetailSettingIntent(activity);
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
