/*
 * Receives row taps and long presses with the row's layout position.
 */
package com.brivoro.cattle.ui.adapter.recycle;

import android.view.View;

/**
 * Recyclerview的item的点击事件
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

}
