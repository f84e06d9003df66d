/*
 * Home screen for animals, made of a two-tab strip over a pager whose swiping is turned off.
 * initView finds the pager and tab strip. initData builds the tabs and the pages: a device page,
 * then a group page or a user page depending on the app role. changteFragment keeps the pager,
 * toolbar and tab strip in step and records the position. The right toolbar icon reads that
 * position to decide which activity to open. The refresh methods forward updates to whichever
 * child pages were created.
 */
package com.brivoro.cattle.ui.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.ui.activity.AnimalGroupAddStepActivity;
import com.brivoro.cattle.ui.activity.AnimalUserAddActivity;
import com.brivoro.cattle.ui.activity.BLELeadActivity;
import com.brivoro.cattle.ui.activity.LocationMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.group.FragmentAnimals;
import com.brivoro.cattle.ui.fragment.group.FragmentGroup;
import com.brivoro.cattle.ui.fragment.group.FragmentUser;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.NoScrollViewPager;
import com.elbelix.library.slidingtab.CommonTabLayout;
import com.elbelix.library.slidingtab.entity.TabEntity;
import com.elbelix.library.slidingtab.listener.CustomTabEntity;
import com.elbelix.library.slidingtab.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * 首页
 */
public class AnimalFragment extends BaseToolbarFragment implements ToolBarClick,
        ViewPager.OnPageChangeListener, OnTabSelectListener {

    private View mView;
    private CommonTabLayout mTabLayout;
    private NoScrollViewPager viewPager;
    /**
     * The order of this list is the pager order: index 0 is fragmentDevice, and index 1 is the
     * role-dependent group or user page.
     */
    private ArrayList<BaseFragment> fragments;
    private FragmentAnimals fragmentDevice;
    /**
     * initData creates only one of fragmentGroup and fragmentUser, and the other stays null.
     * rightImgClick, refresh and updateData test for null to tell which role page exists.
     */
    private FragmentGroup fragmentGroup;
    private FragmentUser fragmentUser;
    private AdapterScrollPagerFragment adapter;
    /**
     * Only changteFragment writes this value, and rightImgClick reads it to pick the activity for
     * the right toolbar icon.
     */
    private int position = 0;//当前选择的位置

    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private String[] mTitles = {"资料", "分组"};

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new AnimalFragment();
        return fragment;
    }

    @Override
    protected View initView(ViewGroup container) {

        mView = getLayoutInflater().inflate(R.layout.fragment_home, container, false);
        viewPager = (NoScrollViewPager) mView.findViewById(R.id.scrollView);
        mTabLayout = (CommonTabLayout) mView.findViewById(R.id.mTabLayout);


        return mView;
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.icon_bar_map), "生物", "", getResources().getDrawable(R.drawable.icon_bar_scan_white), visible, visible, gone, visible);
        setToolbarClick(this);
        // changteFragment calls into viewPager and mTabLayout, so it depends on initView having
        // assigned both fields first.
        changteFragment(0);
    }


    @Override
    protected void initData(boolean hasRestoreInstance) {

        // One tab is added per title, giving two tabs for the two pages. Each tab uses the same
        // drawable for its selected and unselected states.
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], R.drawable.icon_arrow_animal, R.drawable.icon_arrow_animal));
        }

        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(this);

        fragments = new ArrayList<>();
        fragmentDevice = new FragmentAnimals();
        fragments.add(fragmentDevice);

        // When roleIsUser is true, page 1 is FragmentGroup; otherwise it is FragmentUser.
        if (CamelApp.mInstance.roleIsUser()) {
            fragmentGroup = new FragmentGroup();
            fragments.add(fragmentGroup);
        } else {
            fragmentUser = new FragmentUser();
            fragments.add(fragmentUser);
        }


        adapter = new AdapterScrollPagerFragment(getChildFragmentManager(), fragments);
        // With swiping off, the page changes only through changteFragment, which is reached from
        // tab selection, the ll_device and ll_group clicks, and initToolBar.
        viewPager.setNoScroll(true);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onTabSelect(int position) {

        // Positions other than 0 and 1 fall through and have no effect.
        switch (position) {
            case 0:
                changteFragment(0);
                break;
            case 1:
                changteFragment(1);
                break;
        }

    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.ll_device:
                changteFragment(0);
                break;
            case R.id.ll_group:
                changteFragment(1);
                break;
        }
    }

    /**
     * Both pages keep the map icon on the left and the same title, and only the right icon
     * changes: scan on page 0, add on page 1. Any other index only overwrites position and leaves
     * the pager, bar and tabs unchanged.
     */
    public void changteFragment(int index) {
        position = index;
        switch (index) {
            case 0:
                viewPager.setCurrentItem(0);
                setBarStyle(getResources().getDrawable(R.drawable.icon_bar_map), "生物", "", getResources().getDrawable(R.drawable.icon_bar_scan_white), visible, visible, gone, visible);
                mTabLayout.setCurrentTab(0);
                break;
            case 1:
                viewPager.setCurrentItem(1);
                setBarStyle(getResources().getDrawable(R.drawable.icon_bar_map), "生物", "", getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, gone, visible);
                mTabLayout.setCurrentTab(1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void leftImgClick() {
        // The left map icon opens LocationMapActivity from either page.
        Intent intent = new Intent(activity, LocationMapActivity.class);
        startActivity(intent);
    }

    @Override
    public void rightImgClick() {
        // Page 0 opens BLELeadActivity; page 1 opens AnimalGroupAddStepActivity for the user role
        // (FragmentGroup) and AnimalUserAddActivity for the admin (FragmentUser). Any other
        // position leaves intent null, so nothing starts.
        Intent intent = null;
        if (position == 0) {
            intent = new Intent(activity, BLELeadActivity.class);
        }
        if (position == 1) {
            intent = new Intent(activity, fragmentUser == null ? AnimalGroupAddStepActivity.class : AnimalUserAddActivity.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void rightTextClick() {

    }

    //update data
    public void refreshDevice(EventDeviceUpdate eventDeviceUpdate) {
        if (fragmentDevice != null) {
            fragmentDevice.updateData();
        }
    }


    /**
     * Forwards the event to whichever of the group or user pages was built for the current role.
     */
    public void refresh(EventGroupUpdate eventGroupUpdate) {
        if (fragmentGroup != null) {
            fragmentGroup.refresh(eventGroupUpdate);
        }
        if (fragmentUser != null) {
            fragmentUser.refresh(eventGroupUpdate);
        }
    }

    /**
     * On the group page, getUnBindCamel runs after updateData. The user page only gets updateData.
     */
    public void updateData() {
        if (fragmentGroup != null) {
            fragmentGroup.updateData();
            fragmentGroup.getUnBindCamel();
        }
        if (fragmentUser != null) {
            fragmentUser.updateData();
        }
    }
}
