package com.elbelix.library.progressbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elbelix.library.R;

/**
 * Indeterminate round progress spinner, tinted with the theme blue where the platform can tint.
 * Shown while a search runs; callers only change its visibility.
 */
public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context) {
        super(context);
        init(context);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setIndeterminateTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.theme_blue)));
        }
    }
}
