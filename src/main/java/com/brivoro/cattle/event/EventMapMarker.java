/*
 * Serializable holder for one public String id, null until assigned.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventMapMarker implements Serializable {

    public String id;
}
