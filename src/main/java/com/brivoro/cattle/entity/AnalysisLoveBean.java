/*
 * Serializable heat-analysis row per device: identity, owner, nickname, update time, time slot and
 * a duration.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class AnalysisLoveBean implements Serializable {
    /**
     * No default, so id is null until set, while every other string field starts empty.
     */
    public String id;
    public String device_id = "";
    public int mark = 0;
    public String owner_id = "";
    public String nickname = "";
    public String updated_at = "";
    public int time_num = 0;
    public int time_keep = 0;//发情持续时间
}
