/*
 * Serializable fence record: id, name, centre coordinates, type, distance, message type, ids of
 * attached devices, two coordinate lists and an optional FenceCreateBean.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class FenceBean implements Serializable {
    public String id;
    public int total_device = 0;
    public String area_name;
    public double lat;
    public double lng;
    public String type;
    public int distance;
    public int msg_type;//    {"HomeRange 警戒圈",  "ActivityRange 移动警戒圈"},
    public ArrayList<String> devices_id = new ArrayList<>();

    /**
     * Each entry is one coordinate array; both lists start empty.
     */
    public ArrayList<double[]> points = new ArrayList<>();
    public ArrayList<double[]> points_origin = new ArrayList<>();

    /**
     * Null by default; set only when creation details are attached.
     */
    public FenceCreateBean fenceCreateBean = null;
}
