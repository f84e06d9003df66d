/*
 * Serializable holder for one public FenceCreateBean, null until a caller assigns it.
 */
package com.brivoro.cattle.event;

import com.brivoro.cattle.entity.FenceCreateBean;

import java.io.Serializable;

public class EventFenceDraw implements Serializable {

    public FenceCreateBean fenceCreate;
}
