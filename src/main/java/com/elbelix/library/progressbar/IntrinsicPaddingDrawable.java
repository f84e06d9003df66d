package com.elbelix.library.progressbar;

/**
 * Lets a caller choose whether padding comes from the drawable's intrinsic width and height.
 */
public interface IntrinsicPaddingDrawable {

    /**
     * Returns true if view padding should be handled from
     * {@link android.graphics.drawable.Drawable#getIntrinsicWidth()}
     * and {@link android.graphics.drawable.Drawable#getIntrinsicHeight()}.
     */
    public boolean getUseIntrinsicPadding();

    /**
     * Set to true if view padding should be handled from
     * {@link android.graphics.drawable.Drawable#getIntrinsicWidth()}
     * and {@link android.graphics.drawable.Drawable#getIntrinsicHeight()}.
     */
    public void setUseIntrinsicPadding(boolean set);
}
