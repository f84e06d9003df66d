/*
 * Serves a list of BaseFragment pages to a FragmentPagerAdapter and takes each page's title from
 * the fragment's getTitle. setFragments removes the old pages through the fragment manager and
 * then swaps the list. Because getItemPosition answers POSITION_NONE, the pager rebuilds every
 * page after notifyDataSetChanged.
 */
package com.brivoro.cattle.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.utils.L;

import java.util.ArrayList;

public class AdapterScrollPagerFragment extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;

    public ArrayList<BaseFragment> fragments = new ArrayList<>();
    private String TAG = "[AdapterZubuFragment.class]";

    public AdapterScrollPagerFragment(FragmentManager fm, ArrayList<BaseFragment> fragmentsArry) {
        super(fm);
        fragments = fragmentsArry;
        fragmentManager = fm;
    }

    @Override
    public BaseFragment getItem(int pos) {
        BaseFragment fragment = null;
        fragment = (BaseFragment) fragments.get(pos);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        try {
            // A failure here is only logged, and the title stays "".
            title = fragments.get(position).getTitle();
        } catch (Exception e) {
            L.e(TAG, "[获取每个页面的title][错误]" + e);
        }

        // Asking past the end of the list gives a null title rather than "".
        if (fragments.size() <= position) {
            title = null;
        }
        return title;
    }

    @Override
    public int getCount() {
        // A null list reports zero pages.
        return fragments == null ? 0 : fragments.size();
    }

    //用于刷新
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    //添加碎片
    public void setFragments(ArrayList<BaseFragment> fragmentsArry) {
        if (fragments != null) {
            // The old fragments are removed and the transaction is run at once. Without this,
            // FragmentPagerAdapter would find them by tag and reattach them instead of calling
            // getItem for the new list.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : fragments) {
                ft.remove(f);
            }
            ft.commit();
            fragmentManager.executePendingTransactions();
        }
        fragments = fragmentsArry;
        notifyDataSetChanged();
        L.e(TAG, "this.fragments" + fragments.size());
    }
}
