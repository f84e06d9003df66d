package com.elbelix.library.progressbar.internal;

import android.graphics.PorterDuff;

public class DrawableCompat {

    /**
     * Maps an integer tint mode value to a {@link android.graphics.PorterDuff.Mode},
     * falling back to {@code defaultMode} for unknown values.
     */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        // Only the six listed values map to a mode. Any other value, such as 0 or 4, returns
        // defaultMode unchanged, even when it is null.
        switch (value) {
            case 3: return PorterDuff.Mode.SRC_OVER;
            case 5: return PorterDuff.Mode.SRC_IN;
            case 9: return PorterDuff.Mode.SRC_ATOP;
            case 14: return PorterDuff.Mode.MULTIPLY;
            case 15: return PorterDuff.Mode.SCREEN;
            case 16: return PorterDuff.Mode.ADD;
            default: return defaultMode;
        }
    }
}
