/*
 * Serializable holder of one public int count, initialized to zero.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventGroupDevice implements Serializable {

    public int count = 0;
}
