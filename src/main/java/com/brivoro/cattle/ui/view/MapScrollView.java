/*
 * Extends ScrollView only to forward each onScrollChanged call to a single listener, after
 * ScrollView's own handling has run. Setting a new listener replaces the old one, and null stops
 * the forwarding.
 */
package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener every scroll change, so a view outside it (the map header)
 * can follow.
 */
public class MapScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public MapScrollView(Context context) {
        super(context);
    }

    public MapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            // x and y are the new scroll offsets and oldx and oldy the previous ones; all four are
            // passed on unchanged, with this view as the source.
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
