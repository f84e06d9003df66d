// Stand-in for TSnackbar (com.trycatch.mysnackbar, not served): hands on to the design library's
// Snackbar, shown in the window's content frame, coloured per Prompt.
package com.trycatch.mysnackbar;

import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {
    /**
     * make's type: 0 puts the bar at the top of the content, any other value at the bottom as a
     * toast would (inferred from the callers: warnings and errors pass 0, the plain toast 1).
     */
    private static final int APPEAR_FROM_TOP_TO_DOWN = 0;

    private final Snackbar snackbar;

    private TSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * @param view     any view of the window; the bar goes into its android.R.id.content frame.
     * @param duration Snackbar's LENGTH_SHORT (-1), LENGTH_LONG (0) or LENGTH_INDEFINITE (-2).
     * @param type     0 for the top, else the bottom.
     */
    public static TSnackbar make(View view, String text, int duration, int type) {
        View content = view.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(content != null ? content : view, text, duration);
        if (type == APPEAR_FROM_TOP_TO_DOWN) {
            ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                snackbar.getView().setLayoutParams(params);
            }
        }
        return new TSnackbar(snackbar);
    }

    public TSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        snackbar.setAction(text, listener);
        return this;
    }

    /**
     * Puts the drawable, scaled to width x height pixels, left of the text.
     */
    public TSnackbar addIcon(int resId, int width, int height) {
        TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        Drawable drawable = ContextCompat.getDrawable(snackbar.getView().getContext(), resId);
        if (textView != null && drawable != null) {
            drawable.setBounds(0, 0, width, height);
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setCompoundDrawablePadding(width / 4);
        }
        return this;
    }

    public TSnackbar setPromptThemBackground(Prompt prompt) {
        snackbar.getView().setBackgroundColor(prompt.backgroundColor);
        return this;
    }

    public void show() {
        snackbar.show();
    }
}
