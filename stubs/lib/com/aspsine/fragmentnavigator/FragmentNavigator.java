// Stand-in for FragmentNavigator (com.aspsine.fragmentnavigator, not served): keeps one fragment per
// position in a container over the support FragmentManager, adding each the first time it is shown
// and then only showing and hiding, so the fragments keep their state while the user switches.
package com.aspsine.fragmentnavigator;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentNavigator {
    private final FragmentManager mFragmentManager;
    private final FragmentNavigatorAdapter mAdapter;
    @IdRes
    private final int mContainerViewId;
    private int mDefaultPosition;
    private int mCurrentPosition = -1;
    /**
     * Fragments added by a transaction that may not have run yet, so findFragmentByTag can't see
     * them.
     */
    private final Fragment[] mAdded;

    public FragmentNavigator(FragmentManager fragmentManager, FragmentNavigatorAdapter adapter, @IdRes int containerViewId) {
        mFragmentManager = fragmentManager;
        mAdapter = adapter;
        mContainerViewId = containerViewId;
        mAdded = new Fragment[adapter.getCount()];
    }

    public void setDefaultPosition(int defaultPosition) {
        mDefaultPosition = defaultPosition;
    }

    /**
     * Sets the current position: after a restore, the position whose restored fragment is not
     * hidden; otherwise the default position. Shows nothing by itself.
     */
    public void onCreate(Bundle savedInstanceState) {
        mCurrentPosition = mDefaultPosition;
        if (savedInstanceState != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Fragment fragment = mFragmentManager.findFragmentByTag(mAdapter.getTag(i));
                if (fragment != null && !fragment.isHidden()) {
                    mCurrentPosition = i;
                    break;
                }
            }
        }
    }

    /**
     * Shows the fragment of the position and hides the others. A position out of range is
     * ignored. The transaction runs on the next pass of the main looper.
     */
    public void showFragment(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Fragment fragment = find(i);
            if (i == position) {
                if (fragment == null) {
                    fragment = mAdapter.onCreateFragment(i);
                    mAdded[i] = fragment;
                    transaction.add(mContainerViewId, fragment, mAdapter.getTag(i));
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        mCurrentPosition = position;
    }

    /**
     * The fragment of the position once the FragmentManager holds it, else null.
     */
    public Fragment getFragment(int position) {
        return mFragmentManager.findFragmentByTag(mAdapter.getTag(position));
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    private Fragment find(int position) {
        Fragment fragment = mFragmentManager.findFragmentByTag(mAdapter.getTag(position));
        return fragment != null ? fragment : mAdded[position];
    }
}
