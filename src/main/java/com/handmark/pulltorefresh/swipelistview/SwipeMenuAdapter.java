/*
 * getView is the only method with its own logic; every other method forwards unchanged, so counts,
 * ids, view types and observers all belong to the wrapped adapter. A recycled SwipeMenuLayout
 * keeps its menu and only has its inner row rebound, while a new one gets a menu built by the
 * creator at that moment. After binding, the row records its position, and
 * SwipeMenuListView.onRowBound decides whether it shows open or closed.
 */
package com.handmark.pulltorefresh.swipelistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the adapter given to a SwipeMenuListView so that every row is a SwipeMenuLayout holding the
 * adapter's row and a menu from the list's SwipeMenuCreator. Everything else, items and change
 * notices included, is the wrapped adapter's.
 */
class SwipeMenuAdapter implements WrapperListAdapter {

    private final ListAdapter mAdapter;
    /**
     * Supplies the context, the creator and the swipe direction for new rows, and is told about
     * each row that is bound.
     */
    private final SwipeMenuListView mListView;

    SwipeMenuAdapter(ListAdapter adapter, SwipeMenuListView listView) {
        mAdapter = adapter;
        mListView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout;
        // The inner view is handed back to the wrapped adapter as its convertView; if the adapter
        // returns a different view, that view replaces the old one. The menu stays as it was
        // built, so a later change of creator does not reach recycled rows.
        if (convertView instanceof SwipeMenuLayout) {
            layout = (SwipeMenuLayout) convertView;
            View content = mAdapter.getView(position, layout.getContentView(), parent);
            if (content != layout.getContentView()) {
                layout.setContentView(content);
            }
        } else {
            View content = mAdapter.getView(position, null, parent);
            SwipeMenu menu = new SwipeMenu(mListView.getContext());
            SwipeMenuCreator creator = mListView.getMenuCreator();
            if (creator != null) {
                // With no creator the menu stays empty.
                creator.create(menu);
            }
            layout = new SwipeMenuLayout(content, new SwipeMenuView(menu, mListView), mListView.getSwipeDirection());
        }
        // The position must be set before onRowBound, which compares it with the position the row
        // had when it opened.
        layout.setPosition(position);
        mListView.onRowBound(layout);
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
