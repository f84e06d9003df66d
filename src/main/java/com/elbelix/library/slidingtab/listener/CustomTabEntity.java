/*
 * Supplies a tab's title and drawable resource ids for selected and unselected icons.
 */
package com.elbelix.library.slidingtab.listener;

import android.support.annotation.DrawableRes;

public interface CustomTabEntity {
    String getTabTitle();

    @DrawableRes
    int getTabSelectedIcon();
    @DrawableRes
    int getTabUnselectedIcon();
}
