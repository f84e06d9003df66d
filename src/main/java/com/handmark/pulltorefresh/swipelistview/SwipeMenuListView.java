package com.handmark.pulltorefresh.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide sideways to show a menu of buttons made by the SwipeMenuCreator.
 * A horizontal drag or fling on a row opens or closes its menu; a tap on a shown button calls
 * OnMenuItemClickListener with the row's adapter position and the button's index, and the menu
 * closes unless the listener returns true. While a menu is open, a touch anywhere but on its buttons
 * closes it and goes no further. Only one menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;
    private static final int TOUCH_STATE_BLOCK = 3;

    /**
     * 1: the menu is on the right and shows when the row slides left; -1: the other way.
     */
    private int mDirection = 1;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private int mTouchState = TOUCH_STATE_REST;
    private float mDownX;
    private float mDownY;
    private int mDownOffset;
    private SwipeMenuLayout mTouchView;
    private SwipeMenuLayout mOpenView;
    /**
     * The adapter position mOpenView showed when it opened.
     */
    private int mOpenPosition = -1;
    private VelocityTracker mVelocityTracker;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenView = null;
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    int getSwipeDirection() {
        return mDirection;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    SwipeMenuCreator getMenuCreator() {
        return mMenuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    /**
     * A row view was bound to a position: it shows closed, unless it is the open row still showing
     * the position it opened on.
     */
    void onRowBound(SwipeMenuLayout layout) {
        if (layout == mOpenView) {
            if (layout.isOpen() && layout.getPosition() == mOpenPosition) {
                return;
            }
            mOpenView = null;
        }
        layout.closeMenu();
    }

    void onMenuItemClick(SwipeMenuLayout layout, SwipeMenu menu, int index) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
        }
        if (!keepOpen) {
            layout.closeMenu();
            if (mOpenView == layout) {
                mOpenView = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onDown(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_BLOCK) {
                    return true;
                }
                // Moves a row child consumes pass only here, so the fling speed is measured here too.
                trackVelocity(ev);
                if (checkSwipeStart(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        int action = ev.getActionMasked();
        if (mTouchState == TOUCH_STATE_BLOCK) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchState = TOUCH_STATE_REST;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no row child took the touch; onDown then runs a second time on the
                // same event, with the same result.
                if (onDown(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_REST && checkSwipeStart(ev)) {
                    // The list's own press and long-press tracking stop here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mTouchState == TOUCH_STATE_X) {
                    int dx = (int) (mDownX - ev.getX()) * mDirection;
                    mTouchView.setOffset(mDownOffset + dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_X) {
                    finishSwipe(action == MotionEvent.ACTION_UP);
                    return true;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Starts a gesture. Returns true when the gesture only closes the open menu and must go no
     * further.
     */
    private boolean onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_STATE_REST;
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        trackVelocity(ev);
        int position = pointToPosition((int) mDownX, (int) mDownY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        if (mOpenView != null) {
            boolean onMenu = mOpenView == mTouchView && mOpenView.isInMenu(mDownX - mOpenView.getLeft());
            if (!onMenu) {
                mOpenView.closeMenu();
                mOpenView = null;
                mTouchState = TOUCH_STATE_BLOCK;
                return true;
            }
        }
        mDownOffset = mTouchView == null ? 0 : mTouchView.getOffset();
        return false;
    }

    /**
     * A move wider than the touch slop and wider than it is tall, on a row with a menu, starts a
     * swipe of that row; a taller one leaves the gesture to the list.
     */
    private boolean checkSwipeStart(MotionEvent ev) {
        if (mTouchState != TOUCH_STATE_REST) {
            return mTouchState == TOUCH_STATE_X;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dx > mTouchSlop && dx > dy && mTouchView != null && mTouchView.getMenuWidth() > 0) {
            mTouchState = TOUCH_STATE_X;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeStart(mTouchView.getPosition());
            }
            return true;
        }
        if (dy > mTouchSlop) {
            mTouchState = TOUCH_STATE_Y;
        }
        return false;
    }

    /**
     * The row opens when dragged past half its menu or flung towards opening, and closes
     * otherwise.
     */
    private void finishSwipe(boolean released) {
        boolean open = mTouchView.getOffset() > mTouchView.getMenuWidth() / 2;
        if (released && mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = -mVelocityTracker.getXVelocity() * mDirection;
            if (velocity > mMinFlingVelocity) {
                open = true;
            } else if (velocity < -mMinFlingVelocity) {
                open = false;
            }
        }
        if (open) {
            if (mOpenView != null && mOpenView != mTouchView) {
                mOpenView.closeMenu();
            }
            mTouchView.openMenu();
            mOpenView = mTouchView;
            mOpenPosition = mTouchView.getPosition();
        } else {
            mTouchView.closeMenu();
            if (mOpenView == mTouchView) {
                mOpenView = null;
            }
        }
        mTouchState = TOUCH_STATE_REST;
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeEnd(mTouchView.getPosition());
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * @param position the row's position in the adapter (header rows not counted)
         * @param menu     the row's menu
         * @param index    the button's index, in the order the creator added them
         * @return true to keep the menu open, false to close it
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }
}
