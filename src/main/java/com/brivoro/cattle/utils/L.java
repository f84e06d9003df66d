/*
 * Wraps android.util.Log behind static switches. The one-argument methods log under a fixed tag.
 * The two-argument methods use the caller's tag, and when that tag equals TAG_LOCATION they also
 * require isDebugLocation. Setting isDebug to false silences every method.
 */
package com.brivoro.cattle.utils;

import android.util.Log;

public class L {
    private L() {
        // Throwing here blocks instances even when the constructor is reached through reflection.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Public and mutable, so changing it at runtime affects every later call.
     */
    public static boolean isDebug = true;
    /**
     * Consulted only for messages logged under TAG_LOCATION.
     */
    public static boolean isDebugLocation = true;

    // L:Log
    private static final String TAG = "LeaAnder_MAP";
    public static final String TAG_LOCATION = "[MixLocation]";

    public static final String RESULT_AMAP = "DRUID_APP_MAP_LOCATION_NAVI";

    public static void i(String msg) {
        if (isDebug)
            Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (isDebug)
            Log.d(TAG, msg);
    }

    public static void e(String msg) {
        if (isDebug)
            Log.e(TAG, msg);
    }

    public static void v(String msg) {
        if (isDebug)
            Log.v(TAG, msg);
    }

    public static void w(String msg) {
        if (isDebug)
            Log.w(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // Switching on a String throws NullPointerException for a null tag while isDebug is true.
        // Only an exact match with TAG_LOCATION takes the location gate; every other tag logs
        // directly.
        if (isDebug)
            switch (tag) {
                case TAG_LOCATION:
                    if(isDebugLocation){
                        Log.i(tag, msg);
                    }
                    break;
                default:
                    Log.i(tag, msg);
                    break;
            }
    }

    public static void d(String tag, String msg) {
        // Same gating as i(tag, msg).
        if (isDebug)
            switch (tag) {
                case TAG_LOCATION:
                    if(isDebugLocation){
                        Log.d(tag, msg);
                    }
                    break;
                default:
                    Log.d(tag, msg);
                    break;
            }
    }

    public static void e(String tag, String msg) {
        // Same gating as i(tag, msg), at error level.
        if (isDebug)
            switch (tag) {
                case TAG_LOCATION:
                    if(isDebugLocation){
                        Log.e(tag, msg);
                    }
                    break;
                default:
                    Log.e(tag, msg);
                    break;
            }
    }

    public static void v(String tag, String msg) {
        // Same gating as i(tag, msg), at verbose level.
        if (isDebug)
            switch (tag) {
                case TAG_LOCATION:
                    if(isDebugLocation){
                        Log.v(tag, msg);
                    }
                    break;
                default:
                    Log.v(tag, msg);
                    break;
            }
    }

    public static void w(String tag, String msg) {
        // Same gating as i(tag, msg), at warn level.
        if (isDebug)
            switch (tag) {
                case TAG_LOCATION:
                    if(isDebugLocation){
                        Log.w(tag, msg);
                    }
                    break;
                default:
                    Log.w(tag, msg);
                    break;
            }
    }

}
