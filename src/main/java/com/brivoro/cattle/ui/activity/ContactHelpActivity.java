/*
 * Shows the service phone number held by CamelApp and lets the user call it. initView registers
 * the activity for clicks on btn_call. clickListener sends that click to OSUtils.callNum with the
 * current activity.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.app.OSUtils;
import com.elbelix.library.StatusBarUtil;

/**
 * 联系客服: shows the service number; the call button opens the dialler on it.
 */
public class ContactHelpActivity extends BaseActivity implements ToolBarClick {

    private TextView tv_phone;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_contact_help);
        setToolBar();
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        // Registers the activity for the call button, the only id that clickListener handles.
        findViewById(R.id.btn_call).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "联系客服", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    protected void initData() {
        // The number shown is the one OSUtils.callNum dials.
        tv_phone.setText(CamelApp.mInstance.callNumber);
    }

    @Override
    protected void clickListener(View v) {
        // Any other id passes through without action.
        switch (v.getId()) {
            case R.id.btn_call:
                OSUtils.callNum(activity);
                break;
        }
    }

    @Override
    public void leftImgClick() {
        // The toolbar's back arrow closes the screen; the right image and the right text do
        // nothing here.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
