/*
 * Lays out tab views in a horizontal LinearLayout inside the frame and keeps the current index in
 * mCurrentTab. Whenever the data or the index changes, every tab is restyled from its entity, and
 * dispatchDraw paints the underline beneath the child at that index. setTabData must run before
 * any tab can be current, because setCurrentTab checks the index against the container's child
 * count. A tap goes through the click handler, which compares the tapped index with mCurrentTab
 * before it calls setCurrentTab and then the listener.
 */
package com.elbelix.library.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelix.library.R;
import com.elbelix.library.slidingtab.listener.CustomTabEntity;
import com.elbelix.library.slidingtab.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * A row of equal-width tabs, each a title with its icon. The current tab is drawn in blue with a
 * line under it; the others in grey. Tapping another tab makes it current and calls onTabSelect;
 * tapping the current one calls onTabReselect. setCurrentTab changes the tab without the listener.
 */
public class CommonTabLayout extends FrameLayout {

    private LinearLayout mTabsContainer;
    /**
     * Kept parallel to the container's children: child i is built from entity i, and
     * updateTabStyles reads both by the same index.
     */
    private ArrayList<CustomTabEntity> mTabEntitys = new ArrayList<CustomTabEntity>();
    private int mCurrentTab = 0;
    private OnTabSelectListener mListener;

    private int mTextSelectColor;
    private int mTextUnselectColor;
    /**
     * Paints the underline in the same colour as the selected title.
     */
    private Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mIndicatorHeight;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTextSelectColor = context.getResources().getColor(R.color.theme_blue);
        mTextUnselectColor = context.getResources().getColor(R.color.text_gray_66);
        mIndicatorPaint.setColor(mTextSelectColor);
        // 2dp converted to pixels; at a density of 3.0 this gives 6 px, and the int cast drops any
        // fraction.
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Builds one tab per entity, in order. The current tab stays where it was if it still exists,
     * else the first tab becomes current.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntitys) {
        // The entities are copied into this list, so later changes to the caller's list do not
        // change the tabs.
        mTabEntitys.clear();
        if (tabEntitys != null) {
            mTabEntitys.addAll(tabEntitys);
        }
        // For example, if tab 3 was current and the new data has 2 tabs, tab 0 becomes current; a
        // null or empty list also leaves 0, with no tabs at all.
        if (mCurrentTab >= mTabEntitys.size()) {
            mCurrentTab = 0;
        }
        // Removing the old views also drops their click handlers and tags, so no stale index
        // survives a rebuild.
        mTabsContainer.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        for (int i = 0; i < mTabEntitys.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setText(mTabEntitys.get(i).getTabTitle());
            tab.setCompoundDrawablePadding(padding);
            // The tag holds the index for the shared click handler; it stays valid because every
            // rebuild replaces all the views.
            tab.setTag(i);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    // The tab is restyled before onTabSelect runs, so the new state is already
                    // drawn when the listener is told.
                    if (mCurrentTab != position) {
                        setCurrentTab(position);
                        if (mListener != null) {
                            mListener.onTabSelect(position);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onTabReselect(position);
                        }
                    }
                }
            });
            // Width 0 with weight 1 gives every tab an equal share; for example, 3 tabs in 900 px
            // are 300 px each.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Needed even when the index is unchanged, because the new views start unstyled.
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.mListener = listener;
    }

    /**
     * Makes the tab at currentTab current. An index outside the tabs is ignored.
     */
    public void setCurrentTab(int currentTab) {
        // The bound is the child count, so before setTabData has built any tabs every index is
        // ignored.
        if (currentTab < 0 || currentTab >= mTabsContainer.getChildCount()) {
            return;
        }
        mCurrentTab = currentTab;
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            boolean isSelect = i == mCurrentTab;
            CustomTabEntity entity = mTabEntitys.get(i);
            tab.setTextColor(isSelect ? mTextSelectColor : mTextUnselectColor);
            tab.setSelected(isSelect);
            int iconId = isSelect ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon();
            // An icon id of 0 means no icon; the drawable is placed to the right of the title.
            Drawable icon = iconId != 0 ? getResources().getDrawable(iconId) : null;
            tab.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
        // Redraws so that dispatchDraw moves the underline to the new current tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the underline lies on top of them.
        super.dispatchDraw(canvas);
        // getChildAt gives null when there are no tabs, so nothing is drawn; for a tab spanning
        // 300 to 600 in a 120 px high layout with a 6 px line, the rectangle is 300,114 to
        // 600,120.
        View tab = mTabsContainer.getChildAt(mCurrentTab);
        if (tab != null) {
            int bottom = getHeight();
            canvas.drawRect(tab.getLeft(), bottom - mIndicatorHeight, tab.getRight(), bottom, mIndicatorPaint);
        }
    }
}
