/*
 * Serializable per-device behaviour tally for one time slot, with company details and five motion
 * counters for eating, rumination and low, medium and high activity, all starting at 0.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class AnalysisBean implements Serializable {
    public String device_id = "";
    public String company_id = "";
    public String company_name = "";
    public int mark = 0;
    public String nickname = "";
    public int time_num = 0;
    /**
     * Starts at -1 rather than 0 like the other numbers here, so a slot index that was never set
     * does not look like the first slot.
     */
    public int time_index = -1;
    public int motion_eat_num = 0;//采食
    public int motion_rumination_num = 0;//反刍
    public int motion_other_low_num = 0;//低活
    public int motion_other_medium_num = 0;//中活
    public int motion_other_hight_num = 0;//高活
}
