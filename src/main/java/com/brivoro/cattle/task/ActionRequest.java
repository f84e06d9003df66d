/*
 * Holds constant string keys that activities use to tag request data.
 */
package com.brivoro.cattle.task;

public final class ActionRequest {
    // activty 请求标志
    public final static String DATA = "ActionRequest-DATA";
    public final static String DATAS = "ActionRequest-DATAS";
}
