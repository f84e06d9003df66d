/*
 * Serializable holder pairing a public String type with an int position.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventMsgOpera implements Serializable {

    public String type;
    public int position;
}
