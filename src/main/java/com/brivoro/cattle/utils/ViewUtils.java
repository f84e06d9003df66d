/*
 * Builds spannable text for list rows, colouring case-insensitive matches of a search term.
 */
package com.brivoro.cattle.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.brivoro.cattle.R;

/**
 * Text styling for list rows.
 */
public class ViewUtils {

    /**
     * text with every occurrence of target (ignoring case) coloured green; text as it is when
     * target is empty.
     */
    public static CharSequence highLightGreen(String text, String target, Context context) {
        if (text == null) {
            // Null text gives an empty string rather than a spannable.
            return "";
        }
        SpannableString spannable = new SpannableString(text);
        if (TextUtils.isEmpty(target)) {
            return spannable;
        }
        int color = ContextCompat.getColor(context, R.color.wave_line_green);
        int length = target.length();
        int start = 0;
        // The loop stops once fewer characters than the target's length remain. Example: text
        // "AbcabC" with target "bc" matches at 1 and at 4.
        while (start + length <= text.length()) {
            if (text.regionMatches(true, start, target, 0, length)) {
                spannable.setSpan(new ForegroundColorSpan(color), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumps past a match so hits never overlap: "aaaa" with "aa" colours 0–2 and 2–4,
                // not 1–3.
                start += length;
            } else {
                start++;
            }
        }
        return spannable;
    }
}
