/*
 * Serializable holder of a single public int count, starting at zero.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventFenceDevice implements Serializable {

    public int count = 0;
}
