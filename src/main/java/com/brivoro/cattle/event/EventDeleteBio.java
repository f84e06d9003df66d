/*
 * Serializable holder for one public String name, null until assigned.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventDeleteBio implements Serializable {

    public String name;
}
