/*
 * Help-and-feedback menu screen: three rows each open another screen, and the toolbar back arrow
 * closes this one. initView registers this activity as the click listener for the rows, and
 * clickListener picks the target activity by view id.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.elbelix.library.StatusBarUtil;

public class FeedbackAndHelpActivity extends BaseActivity implements ToolBarClick{
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback_and_help);
        setToolBar();
        // Each row reports its click to clickListener, which branches on the row's id.
        findViewById(R.id.rl_device_install_help).setOnClickListener(this);
        findViewById(R.id.rl_device_onoff_help).setOnClickListener(this);
        findViewById(R.id.rl_feedback).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"帮助与反馈","",null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.text_black_32),0);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void clickListener(View v) {
        // Stays null for any id not matched below, so an unmatched click starts nothing.
        Intent intent = null;
        switch (v.getId()){
            case R.id.rl_device_install_help:
                intent = new Intent(activity,FeedbackDeviceInstallActivity.class);
                break;
            case R.id.rl_device_onoff_help:
                intent = new Intent(activity,FeedbackDeviceOnOffActivity.class);
                break;
            case R.id.rl_feedback:
                // Opens the free-text feedback form that sends the note by email.
                intent = new Intent(activity,FeedbackActivity.class);
                break;
        }
        if(intent!=null){
            startActivity(intent);
        }
    }

    @Override
    public void leftImgClick() {
        // The back arrow ends this screen.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
