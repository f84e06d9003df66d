/*
 * Serializable holder for a public DeviceBean list, left null until assigned.
 */
package com.brivoro.cattle.event;

import com.brivoro.cattle.entity.DeviceBean;

import java.io.Serializable;
import java.util.ArrayList;

public class EventChooseDevice implements Serializable {

    public ArrayList<DeviceBean> datas;
}
