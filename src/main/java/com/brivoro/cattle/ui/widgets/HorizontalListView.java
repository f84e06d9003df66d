package com.brivoro.cattle.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView that lays its adapter's rows side by side, each as wide as it measures and as tall
 * as this view, and scrolls them sideways by drag or fling. A tap on a row reaches the
 * OnItemClickListener, and the row's own click listener too where it has one; scrollToIndex brings
 * a row to the left edge as far as the rows reach. A data change rebuilds the rows and keeps the scroll position where
 * it can.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private final List<View> mRows = new ArrayList<View>();
    private boolean mDataChanged = false;
    private int mCurrentX = 0;
    private int mMaxX = 0;
    private int mPendingIndex = -1;
    private boolean mScrolling = false;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScrolling && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mScrolling = true;
                scrollToX(mCurrentX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mRows.indexOf(child);
                        if (position >= 0) {
                            performItemClick(child, position, mAdapter.getItemId(position));
                        }
                        return true;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mCurrentX = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToIndex(position);
    }

    /**
     * Scrolls so that the row at index starts at the left edge, or as near as the rows allow. Before
     * the first layout the index is kept and applied then.
     */
    public void scrollToIndex(int index) {
        if (mDataChanged || getWidth() == 0) {
            mPendingIndex = index;
            requestLayout();
            return;
        }
        mScroller.forceFinished(true);
        int x = 0;
        for (int i = 0; i < index && i < mRows.size(); i++) {
            x += mRows.get(i).getMeasuredWidth();
        }
        scrollToX(x);
    }

    private void scrollToX(int x) {
        int newX = Math.max(0, Math.min(x, mMaxX));
        if (newX != mCurrentX) {
            mCurrentX = newX;
            positionRows();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollToX(mScroller.getCurrX());
            if (!mScroller.isFinished()) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mScrolling = false;
        }
        // The strip sees every event, also those a row consumes, so a tap on a row reaches both the
        // row's own click and the item click, and a drag scrolls wherever it starts.
        boolean gesture = mGesture.onTouchEvent(ev);
        boolean handled = super.dispatchTouchEvent(ev);
        return handled || gesture;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag scrolls the strip, the row under the finger gets a cancel instead of a click.
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector already saw this event in dispatchTouchEvent.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            removeAllViewsInLayout();
            mRows.clear();
            return;
        }
        int rowHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        if (mDataChanged) {
            // Cleared first: an adapter that notifies from getView gets another rebuild.
            mDataChanged = false;
            List<View> old = new ArrayList<View>(mRows);
            removeAllViewsInLayout();
            mRows.clear();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View convert = i < old.size() ? old.get(i) : null;
                View row = mAdapter.getView(i, convert, this);
                LayoutParams lp = row.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(row, -1, lp, true);
                mRows.add(row);
            }
        }
        int total = 0;
        for (View row : mRows) {
            LayoutParams lp = row.getLayoutParams();
            int widthSpec = lp.width > 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            row.measure(widthSpec, MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            total += row.getMeasuredWidth();
        }
        mMaxX = Math.max(0, total - (right - left - getPaddingLeft() - getPaddingRight()));
        mCurrentX = Math.min(mCurrentX, mMaxX);
        positionRows();
        if (mPendingIndex >= 0) {
            int index = mPendingIndex;
            mPendingIndex = -1;
            scrollToIndex(index);
        }
    }

    private void positionRows() {
        int x = getPaddingLeft() - mCurrentX;
        int top = getPaddingTop();
        for (View row : mRows) {
            int width = row.getMeasuredWidth();
            row.layout(x, top, x + width, top + row.getMeasuredHeight());
            x += width;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
