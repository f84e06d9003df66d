/*
 * Shows a static about screen. initView inflates the layout and finds the two text views, and
 * initToolBar sets a toolbar with a back arrow. initData needs those views and fills them with the
 * app name from resources and the build's version name. Only the back arrow acts, closing the
 * screen.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.BuildConfig;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.elbelix.library.StatusBarUtil;

/**
 * 关于我们: the app's icon, name and version.
 */
public class AboutUsActivity extends BaseActivity implements ToolBarClick {

    private TextView tv_app_name;
    private TextView tv_app_ver;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about_us);
        setToolBar();
        tv_app_name = (TextView) findViewById(R.id.tv_app_name);
        tv_app_ver = (TextView) findViewById(R.id.tv_app_ver);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "关于我们", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    protected void initData() {
        tv_app_name.setText(getString(R.string.app_name));
        // A version name of 1.2.0 shows as "V 1.2.0".
        tv_app_ver.setText("V " + BuildConfig.VERSION_NAME);
    }

    /**
     * Left empty; no view on this screen registers a click listener.
     */
    @Override
    protected void clickListener(View v) {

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
