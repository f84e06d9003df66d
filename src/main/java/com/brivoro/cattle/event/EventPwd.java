/*
 * Serializable holder for one public String type, null until assigned.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventPwd implements Serializable {

    public String type;
}
