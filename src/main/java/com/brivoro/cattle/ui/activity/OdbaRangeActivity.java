/*
 * Shows a movement ranking screen with three tabs, for yesterday, last week and last month. Each
 * tab is backed by a RangeOdbaFragment built with index 0, 1 or 2, in the same order as mTitles.
 * The CommonTabLayout and the pager drive each other: a tab tap moves the pager, and a page change
 * moves the tab highlight, with both paths guarded by the shared curposition field. The toolbar's
 * right text opens OdbaRangeMoreActivity.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.rangeodba.RangeOdbaFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.NoScrollViewPager;
import com.elbelix.library.StatusBarUtil;
import com.elbelix.library.slidingtab.CommonTabLayout;
import com.elbelix.library.slidingtab.entity.TabEntity;
import com.elbelix.library.slidingtab.listener.CustomTabEntity;
import com.elbelix.library.slidingtab.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * @Desc : 运动排名
 */
public class OdbaRangeActivity extends BaseActivity implements ToolBarClick,
        ViewPager.OnPageChangeListener, OnTabSelectListener {

    private NoScrollViewPager viewPager;
    /**
     * Index shown by both the tab bar and the pager; each listener acts only when the new index
     * differs, so a tab tap that moves the pager does not echo back into setCurrentTab, and the
     * reverse.
     */
    private int curposition = 0;

    private AdapterScrollPagerFragment adapter;
    private ArrayList<BaseFragment> fragments;

    private CommonTabLayout mTabLayout;
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private String[] mTitles = {"昨天", "上周", "上月"};

    private BaseFragment rangeOdbaFragmentDay, rangeOdbaFragmentWeek, rangeOdbaFragmentMonth;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_odba_range);
        viewPager = (NoScrollViewPager) findViewById(R.id.scrollView);
        mTabLayout = (CommonTabLayout) findViewById(R.id.mTabLayout);
        setToolBar();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "运动排名", "更多", null, visible, visible, visible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }


    @Override
    protected void initData() {
        for (int i = 0; i < mTitles.length; i++) {
            // Builds one tab per title, in title order, so tab i matches fragment i below; the
            // selected and unselected icons are the same drawable.
            mTabEntities.add(new TabEntity(mTitles[i], R.drawable.icon_arrow_animal, R.drawable.icon_arrow_animal));
        }
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(this);

        fragments = new ArrayList<>();
        // Fragment order must follow mTitles; each fragment's argument equals its tab index.
        rangeOdbaFragmentDay = RangeOdbaFragment.newInstance(0);
        fragments.add(rangeOdbaFragmentDay);
        rangeOdbaFragmentWeek = RangeOdbaFragment.newInstance(1);
        fragments.add(rangeOdbaFragmentWeek);
        rangeOdbaFragmentMonth = RangeOdbaFragment.newInstance(2);
        fragments.add(rangeOdbaFragmentMonth);

        adapter = new AdapterScrollPagerFragment(getSupportFragmentManager(), fragments);
        viewPager.setNoScroll(false);
        // ViewPager raises limits below 1 to 1, so adjacent pages stay loaded.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

    }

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
        // The 更多 text on the toolbar opens the extended ranking screen.
        Intent intent = new Intent(activity, OdbaRangeMoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Example: tapping tab 2 sets curposition to 2 and moves the pager, and the resulting
        // onPageSelected(2) then sees no change and stops here.
        if (curposition != i) {
            curposition = i;
            mTabLayout.setCurrentTab(i);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelect(int position) {
        // Example: swiping to page 1 sets curposition to 1 and highlights tab 1, and if the tab
        // bar reports that selection back, this guard stops it.
        if (curposition != position) {
            curposition = position;
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onTabReselect(int i) {

    }

}
