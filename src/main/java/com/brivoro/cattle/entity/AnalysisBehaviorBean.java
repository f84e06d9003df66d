/*
 * Serializable behaviour row for one labelled time: a time string, slot number and index, a float
 * array and the same five motion counters as AnalysisBean.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class AnalysisBehaviorBean implements Serializable {
    public String time = "";
    public int time_num = 0;
    public int index = 0;
    /**
     * Holds five floats, the same count as the five motion counters below; the initializer runs
     * per object, so each instance gets its own array.
     */
    public float[] values = {0f, 0f, 0f, 0f, 0f};
    public int motion_eat_num = 0;//采食
    public int motion_rumination_num = 0;//反刍
    public int motion_other_low_num = 0;//低活
    public int motion_other_medium_num = 0;//中活
    public int motion_other_hight_num = 0;//高活
}
