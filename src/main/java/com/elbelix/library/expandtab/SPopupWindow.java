/*
 * Subclasses PopupWindow without adding any behaviour. Every constructor forwards its arguments
 * unchanged to the matching PopupWindow constructor. Callers build and show it exactly as they
 * would a PopupWindow.
 */
package com.elbelix.library.expandtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class SPopupWindow extends PopupWindow {
    public SPopupWindow(Context context) {
        super(context);
    }

    public SPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Relies on the implicit call to PopupWindow's no-argument constructor, leaving content and
     * size unset.
     */
    public SPopupWindow() {
    }

    public SPopupWindow(View contentView) {
        super(contentView);
    }

    public SPopupWindow(int width, int height) {
        super(width, height);
    }

    public SPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public SPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
