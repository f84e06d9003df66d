/*
 * Defines request codes chained from a private base of 1: LOCATION is 2, BLUETOOTH 3, STORAGE 4
 * and CAMERA 5.
 */
package com.brivoro.cattle.utils;

public class PermissionCode {
    private static final int permission = 1;

    public static final int LOCATION = permission + 1;

    public static final int BLUETOOTH = LOCATION + 1;

    public static final int STORAGE = BLUETOOTH + 1;

    public static final int CAMERA = STORAGE + 1;
}
