/*
 * Splits a scanned string on "-" and returns one of its parts: onParseID, onParseMac and
 * onParseBle each go through getMsgArray. Input without "-" makes every parser return null, and
 * null input throws at contains.
 */
package com.brivoro.cattle.utils;

public class QrUtils {
    public static final String FLAG = "-";

    /**
     * Needs at least two parts; "ab12-cd34-5" gives "AB12".
     */
    public static String onParseID(String s) {
        String msg = null;
        String[] msgs = getMsgArray(s);
        if (msgs != null && msgs.length > 1) {
            msg = msgs[0].toUpperCase();
        }
        return msg;
    }

    /**
     * Same rule, but takes the second part: "ab12-cd34-5" gives "CD34".
     */
    public static String onParseMac(String s) {
        String msg = null;
        String[] msgs = getMsgArray(s);
        if (msgs != null && msgs.length > 1) {
            msg = msgs[1].toUpperCase();
        }
        return msg;
    }

    /**
     * Two parts give the fixed "2", three give the third part un-cased, any other count gives
     * null.
     */
    public static String onParseBle(String s) {
        String msg = null;
        String[] msgs = getMsgArray(s);
        if (msgs != null) {
            if (msgs.length == 2) {
                msg = "2";
            } else if (msgs.length == 3) {
                msg = msgs[2];
            }
        }
        return msg;
    }

    private static boolean hasDriverFlag(String s) {
        if (s.contains(FLAG)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, not a one-element array, when "-" is absent, so callers test null before
     * length.
     */
    private static String[] getMsgArray(String s) {
        String[] strings;
        if (hasDriverFlag(s)) {
            strings = s.split(FLAG);
        } else {
            strings = null;
        }
        return strings;
    }

    public static void addPoint(String v) {
        int i = v.lastIndexOf(".");
        L.v(" ddd index " + i);
        L.v(" ddd " + (v.length() - i));
        if (i > 0) {
            if (i < v.length() - 1) {
                L.v(" text length " + (v.length() - i));
            }
        }
    }


}
