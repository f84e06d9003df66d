/*
 * Serializable holder for an AMap LatLng center plus int radius and area, all public.
 */
package com.brivoro.cattle.event;

import com.amap.api.maps.model.LatLng;

import java.io.Serializable;

public class EventFence implements Serializable {

    public LatLng center;
    public int radius;
    public int area;
}
