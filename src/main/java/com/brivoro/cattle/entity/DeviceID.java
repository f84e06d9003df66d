/*
 * Serializable query parameters: device ids, a room id, a start and end time, species, a time cell
 * size and a survive code.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceID implements Serializable {
    public List<String> device_ids = new ArrayList<>();//设备ids
    public String room_id = "";//: "ROOM1"
    /**
     * time_start and time_end have no default and stay null unless set.
     */
    public String time_start;
    public String time_end;
    public int species = -1;
    /**
     * Defaults to 3, while species defaults to -1 and survive to 0.
     */
    public int time_cell = 3;
    public int survive;
}
