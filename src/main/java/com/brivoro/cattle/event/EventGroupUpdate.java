/*
 * Serializable holder pairing a String type, an untyped Object and an int index.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventGroupUpdate implements Serializable {

    public String type;
    public Object object;
    public int index;
}
