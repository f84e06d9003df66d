package com.brarolio.leaander.utils;

import android.util.Log;

/**
 * Log helper of the location library.
 */
public class LeaLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
