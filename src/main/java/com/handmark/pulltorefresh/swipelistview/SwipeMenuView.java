package com.handmark.pulltorefresh.swipelistview;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one row's SwipeMenu side by side, each as wide as its item says. A tap on a button
 * is handed to the list with the button's index in the menu.
 */
class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    private final SwipeMenu mMenu;
    private final SwipeMenuListView mListView;
    private SwipeMenuLayout mLayout;
    private int mMenuWidth;

    SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        mMenu = menu;
        mListView = listView;
        setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            addItem(items.get(i), i);
        }
    }

    private void addItem(SwipeMenuItem item, int index) {
        LinearLayout button = new LinearLayout(getContext());
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundDrawable(item.getBackground());
        button.setTag(index);
        button.setOnClickListener(this);
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            button.addView(icon);
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            if (item.getTitleSize() > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            title.setTextColor(item.getTitleColor());
            button.addView(title);
        }
        mMenuWidth += item.getWidth();
        addView(button, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    void setLayout(SwipeMenuLayout layout) {
        mLayout = layout;
    }

    /**
     * Sum of the item widths in pixels; 0 for an empty menu, which then never opens.
     */
    int getMenuWidth() {
        return mMenuWidth;
    }

    @Override
    public void onClick(View v) {
        // Only a shown menu takes taps.
        if (mLayout != null && mLayout.isOpen()) {
            mListView.onMenuItemClick(mLayout, mMenu, (Integer) v.getTag());
        }
    }
}
