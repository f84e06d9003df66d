/*
 * Shows the extended movement ranking with two tabs, rising and falling, each backed by a
 * RangeOdbaCreateFragment created with index 0 or 1. It reuses the layout of OdbaRangeActivity and
 * keeps the CommonTabLayout and the pager in step through curposition. Of the toolbar actions,
 * only the back arrow has a handler; it closes the screen.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.rangeodba.RangeOdbaCreateFragment;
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
public class OdbaRangeMoreActivity extends BaseActivity implements ToolBarClick,
        ViewPager.OnPageChangeListener, OnTabSelectListener {

    private NoScrollViewPager viewPager;
    /**
     * Index shared by the tab bar and the pager; both listeners compare against it, so a change
     * made by one is not pushed back by the other.
     */
    private int curposition = 0;

    private AdapterScrollPagerFragment adapter;
    private ArrayList<BaseFragment> fragments;

    private CommonTabLayout mTabLayout;
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private String[] mTitles = {"上升排名", "下降排名"};

    private BaseFragment rangeOdbaCreateFragmentUp, rangeOdbaCreateFragmentDown;

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Uses the same layout as OdbaRangeActivity, so the same view ids are looked up.
        setContentView(R.layout.activity_odba_range);
        viewPager = (NoScrollViewPager) findViewById(R.id.scrollView);
        mTabLayout = (CommonTabLayout) findViewById(R.id.mTabLayout);
        setToolBar();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "更多排名", "更多", null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }


    @Override
    protected void initData() {
        for (int i = 0; i < mTitles.length; i++) {
            // One tab per title, so tab 0 is 上升排名 and tab 1 is 下降排名, matching the fragment order
            // below.
            mTabEntities.add(new TabEntity(mTitles[i], R.drawable.icon_arrow_animal, R.drawable.icon_arrow_animal));
        }
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(this);

        fragments = new ArrayList<>();
        // Fragment order must follow mTitles; the argument equals the tab index.
        rangeOdbaCreateFragmentUp = RangeOdbaCreateFragment.newInstance(0);
        fragments.add(rangeOdbaCreateFragmentUp);
        rangeOdbaCreateFragmentDown = RangeOdbaCreateFragment.newInstance(1);
        fragments.add(rangeOdbaCreateFragmentDown);

        adapter = new AdapterScrollPagerFragment(getSupportFragmentManager(), fragments);
        viewPager.setNoScroll(false);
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

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Example: swiping to page 1 sets curposition to 1 and moves the tab highlight; a later
        // tab callback for 1 is then ignored.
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
        // Example: tapping tab 0 while on page 1 sets curposition to 0 and moves the pager, and
        // the pager's onPageSelected(0) then finds nothing to change.
        if (curposition != position) {
            curposition = position;
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onTabReselect(int i) {

    }

}
