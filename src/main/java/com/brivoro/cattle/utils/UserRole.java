/*
 * Fixed role name strings: one administrator role and one user role.
 */
package com.brivoro.cattle.utils;

public final class UserRole {

    public static final String ADMIN = "admin";

    public static final String USER = "user";
}
