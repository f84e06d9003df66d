/*
 * Static help screen about device installation: it shows its layout and a toolbar whose back arrow
 * finishes the activity. It registers no clicks and loads no data.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.elbelix.library.StatusBarUtil;

public class FeedbackDeviceInstallActivity extends BaseActivity implements ToolBarClick{
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback_device_install);
        setToolBar();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"设备安装","",null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.text_black_32),0);
    }

    @Override
    protected void initData() {

    }

    /**
     * No views are registered for clicks here, so this handler has nothing to route.
     */
    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void leftImgClick() {
        // The back arrow is the only action on this screen.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
