/*
 * Landing screen for scanning a device code. Its button opens the CaptureActivity scanner for a
 * result, and onActivityResult reads the scanned text from the "ret_scan" extra. Text containing a
 * hyphen opens ScanDeviceInfoActivity with it; any other text shows an error toast.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.L;
import com.qrcode.zxing.CaptureActivity;
import com.elbelix.library.StatusBarUtil;

public class BLELeadActivity extends BaseActivity implements ToolBarClick {
    /**
     * Lets onActivityResult recognise the scanner's reply.
     */
    public static final int START_QR_REQUEST_CODE = 0x01;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ble_lead);
        findViewById(R.id.btn_submmit).setOnClickListener(this);
        setToolBar();
    }

    @Override
    protected void initToolBar() {
        // Tints the status bar before the toolbar is styled.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "扫一扫", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.btn_submmit:
                startActivityForResult(new Intent(activity, CaptureActivity.class), START_QR_REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a cancelled scan are ignored.
        if (requestCode == START_QR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String broadcastID = data.getStringExtra("ret_scan");
                L.i(broadcastID);
                // The only format test is a hyphen: "ab-12" goes on to the device screen, while
                // "ab12" shows "不能识别您的二维码!".
                if (broadcastID.contains("-")) {
                    Intent intent = new Intent(activity, ScanDeviceInfoActivity.class);
                    // The scanned text is passed on unchanged under "ActionRequest-DATA".
                    intent.putExtra("ActionRequest-DATA", broadcastID);
                    startActivity(intent);
                } else {
                    toastError("不能识别您的二维码!");
                }
            }
        }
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
}
