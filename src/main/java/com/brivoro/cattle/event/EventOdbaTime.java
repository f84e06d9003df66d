/*
 * Serializable holder for a public String time that starts out non-null.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventOdbaTime implements Serializable {

    public String time = "";
}
