package com.brarolio.leaander;

import android.content.Context;

/**
 * The phone's own position, kept for the whole process. init starts the location updates once
 * (on the main thread, since this is a Handler); instance() gives the holder whose leaLocation is
 * replaced by every reported fix and stays (0,0) until the first one.
 */
public class LeaAnder extends BaseLeaAnder {
    private static LeaAnder leaAnder;

    private LeaAnder(Context context) {
        super(context);
    }

    public static synchronized LeaAnder init(Context context) {
        if (leaAnder == null) {
            leaAnder = new LeaAnder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return leaAnder;
    }

    public static LeaAnder instance() {
        return leaAnder;
    }
}
