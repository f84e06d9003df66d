package com.handmark.pulltorefresh.swipelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * One row of a SwipeMenuListView: the adapter's own row view with the row's menu beside it, off the
 * edge. Sliding the row by offset pixels (0 closed, the menu width open) shows the menu from the
 * right edge (direction 1) or the left edge (direction -1). position is the row's index in the
 * list's adapter, without header rows.
 */
public class SwipeMenuLayout extends FrameLayout {

    private View mContentView;
    private final SwipeMenuView mMenuView;
    private final int mDirection;
    private int mOffset = 0;
    private int mPosition;

    SwipeMenuLayout(View contentView, SwipeMenuView menuView, int direction) {
        super(contentView.getContext());
        mMenuView = menuView;
        mDirection = direction;
        mMenuView.setLayout(this);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
        addView(mMenuView);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Puts the adapter's row view in place of the one shown so far.
     */
    void setContentView(View contentView) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = contentView;
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        int height = lp == null || lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        addView(contentView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    int getMenuWidth() {
        return mMenuView.getMenuWidth();
    }

    int getOffset() {
        return mOffset;
    }

    /**
     * Slides the row; the offset is kept between 0 and the menu width.
     */
    void setOffset(int offset) {
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        placeChildren();
        invalidate();
    }

    public boolean isOpen() {
        return getMenuWidth() > 0 && mOffset == getMenuWidth();
    }

    void openMenu() {
        setOffset(getMenuWidth());
    }

    void closeMenu() {
        setOffset(0);
    }

    /**
     * Whether the point, in this row's coordinates, lies on the shown part of the menu.
     */
    boolean isInMenu(float x) {
        return mOffset > 0 && x >= mMenuView.getLeft() && x < mMenuView.getRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
        int contentWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        mContentView.measure(contentWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
        int contentHeight = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec), contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren();
    }

    private void placeChildren() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int menuWidth = mMenuView.getMeasuredWidth();
        if (mDirection == -1) {
            mContentView.layout(mOffset, 0, width + mOffset, height);
            mMenuView.layout(mOffset - menuWidth, 0, mOffset, height);
        } else {
            mContentView.layout(-mOffset, 0, width - mOffset, height);
            mMenuView.layout(width - mOffset, 0, width - mOffset + menuWidth, height);
        }
    }
}
