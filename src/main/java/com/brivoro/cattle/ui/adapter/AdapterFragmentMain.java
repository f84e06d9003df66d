package com.brivoro.cattle.ui.adapter;

import android.support.v4.app.Fragment;

import com.aspsine.fragmentnavigator.FragmentNavigatorAdapter;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.Camel2VFragment;
import com.brivoro.cattle.ui.fragment.FenceFragment;
import com.brivoro.cattle.ui.fragment.SetFragment;

/**
 * MainActivity's four tabs for the FragmentNavigator: 0 首页 (Camel2VFragment), 1 畜牧
 * (AnimalFragment), 2 围栏 (FenceFragment), 3 我的 (SetFragment). Each fragment is made the first
 * time its tab is shown and kept, so getFragment gives the tab's fragment, or null before that.
 */
public class AdapterFragmentMain implements FragmentNavigatorAdapter {

    private static final String TAG = "[AdapterFragmentMain.class]";
    private static final int COUNT = 4;

    private final BaseToolbarFragment[] fragments = new BaseToolbarFragment[COUNT];

    @Override
    public Fragment onCreateFragment(int position) {
        BaseToolbarFragment fragment;
        switch (position) {
            case 0:
                fragment = Camel2VFragment.newInstance();
                break;
            case 1:
                fragment = AnimalFragment.newInstance();
                break;
            case 2:
                fragment = FenceFragment.newInstance();
                break;
            default:
                fragment = SetFragment.newInstance();
                break;
        }
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public String getTag(int position) {
        return TAG + position;
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    /**
     * The fragment made for this tab, or null while the tab has not been shown or the position is
     * outside 0..3.
     */
    public BaseToolbarFragment getFragment(int position) {
        if (position < 0 || position >= COUNT) {
            return null;
        }
        return fragments[position];
    }
}
