/*
 * Analysis home screen. It inflates fragment_analysis_home, registers itself as the click listener
 * of six analysis rows, and sets a toolbar that shows only its title. clickListener's switch holds
 * only a default that returns, and the three toolbar callbacks have empty bodies.
 */
package com.brivoro.cattle.ui.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;

/**
 * 分析页面
 */
public class AnalysisFragment extends BaseToolbarFragment implements ToolBarClick {

    private View mView;

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new AnalysisFragment();
        return fragment;
    }

    @Override
    protected View initView(ViewGroup container) {

        // attachToRoot is false, so the view is returned unattached and kept in mView for the row
        // lookups below.
        mView = getLayoutInflater().inflate(R.layout.fragment_analysis_home, container, false);

        // Each row registers this fragment as its listener, so an id missing from the layout makes
        // findViewById return null and throws here.
        mView.findViewById(R.id.ll_analysis_activity).setOnClickListener(this);
        mView.findViewById(R.id.ll_analysis_behavior).setOnClickListener(this);
        mView.findViewById(R.id.ll_analysis_love).setOnClickListener(this);
        mView.findViewById(R.id.ll_analysis_time).setOnClickListener(this);
        mView.findViewById(R.id.ll_analysis_milk).setOnClickListener(this);
        mView.findViewById(R.id.ll_analysis_report).setOnClickListener(this);

        return mView;
    }

    @Override
    protected void initToolBar() {
        // The four visibilities apply to the left icon, title, right text and right icon in that
        // order: back arrow invisible, title visible, empty right text gone, add icon invisible.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "分析", "", getResources().getDrawable(R.drawable.icon_bar_add), invisible, visible, gone, invisible);
        setToolbarClick(this);
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            default:
                return;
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
}
