/*
 * Holds two permission name constants, each prefixed with the app's package, in a nested class.
 */
package com.brivoro.cattle;

public final class Manifest {


    public static final class permission {

        public static final String JPUSH_MESSAGE = "com.brivoro.cattle.permission.JPUSH_MESSAGE";
        public static final String C2D_MESSAGE = "com.brivoro.cattle.permission.C2D_MESSAGE";
    }
}
