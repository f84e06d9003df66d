/*
 * Holds integer result codes: 1 means yes and 0 means no.
 */
package com.brivoro.cattle.task;

public class ActionResult {
    public final static int Result_CODE_YES = 1;
    public final static int Result_CODE_NO  = 0;
}
