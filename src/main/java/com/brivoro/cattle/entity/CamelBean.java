package com.brivoro.cattle.entity;

import java.io.Serializable;

public class CamelBean implements Serializable {
    public double lat;//经纬度
    public double lng;//经纬度
    public int id;//设备id
    public String address;//地址
    /**
     * distance is kept as text, and the device is named both by the int id and by the String
     * deviceId.
     */
    public String distance;//距离
    public String deviceId;//id

}
