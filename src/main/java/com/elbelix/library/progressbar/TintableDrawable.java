package com.elbelix.library.progressbar;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An interface that defines how Drawables can get their tints set.
 */
public interface TintableDrawable {

    /**
     * Specify a complex color for tinting the drawable Image.
     *
     * @param colorStateList a complex color
     * @see PorterDuff.Mode
     */
    void setTintList(@Nullable ColorStateList colorStateList);

    /**
     * Specify the color for tinting the drawable Image.
     *
     * @param color a color
     * @see PorterDuff.Mode
     */
    void setTint(@ColorInt int color);

    /**
     * Specify an alternative mode for the drawable Image's tint.
     *
     * @param porterDuffMode a porter duff mode
     */
    void setTintMode(@NonNull PorterDuff.Mode porterDuffMode);
}
