/*
 * Receives the position of a newly selected tab or a reselected one.
 */
package com.elbelix.library.slidingtab.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);
    void onTabReselect(int position);
}
