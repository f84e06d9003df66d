/*
 * Serializable per-device activity analysis row: device identity and owner, a time slot given by
 * time_num and time_index, valid and total activity counts, a survive code and a float value.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class AnalysisActivityBean implements Serializable {
    public String id = "";
    public String device_id = "";
    public int mark = 0;
    public String nickname = "";
    public String owner_id = "";
    public int time_num = 0;
    public int time_index = 0;
    public int act_valid_num = 0;
    public int act_total_num = 0;
    public int survive = 0;
    public float value = 0f;//百分比
}
