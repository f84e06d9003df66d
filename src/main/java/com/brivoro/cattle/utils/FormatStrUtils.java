package com.brivoro.cattle.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number text.
 */
public class FormatStrUtils {

    /**
     * value in a DecimalFormat pattern with "." as the decimal point, e.g. "#.00000000" gives
     * 30.12345678.
     */
    public static String formatDouble(double value, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value);
    }
}
