package com.elbelix.library.expandtab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Filter tab: addItemToExpandTab drops the given view (a PopTwoListView) below the anchor in a pop
 * window. The listener hears showExpand when it opens and hideExpand when it closes, whether by
 * dismiss(), a tap outside or back.
 */
public class ExpandPopTabView extends LinearLayout implements PopupWindow.OnDismissListener {

    private Activity activity;
    private ExpandListener expandListener;
    private SPopupWindow popupWindow;
    /**
     * The pop opens below this view; this tab view itself when none was given.
     */
    private View anchorView;

    public ExpandPopTabView(Context context) {
        super(context);
    }

    public ExpandPopTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    /**
     * Replaces the content of the pop with tabItemView and opens it below anchor. A pop still open
     * from an earlier call is closed first without telling the listener, since a new one opens.
     */
    public void addItemToExpandTab(View tabItemView, LinearLayout anchor) {
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
        }
        anchorView = anchor;
        popupWindow = new SPopupWindow(tabItemView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for a tap outside to close the pop.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this);
        showPopView();
    }

    /**
     * Opens the pop again (e.g. after the date picker closed). Does nothing when there is no pop
     * yet, it is already open, or the screen is finishing.
     */
    public void showPopView() {
        if (popupWindow == null || popupWindow.isShowing()) {
            return;
        }
        if (activity != null && activity.isFinishing()) {
            return;
        }
        popupWindow.showAsDropDown(anchorView != null ? anchorView : this);
        if (expandListener != null) {
            expandListener.showExpand();
        }
    }

    /**
     * Closes the pop; the listener hears hideExpand.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (expandListener != null) {
            expandListener.hideExpand();
        }
    }

    public interface ExpandListener {
        void showExpand();

        void hideExpand();
    }
}
