package com.brivoro.cattle.entity;

import java.io.Serializable;

public class LastBehavior implements Serializable {
    /**
     * All strings start as "" and the time and expend pairs start at 0.
     */
    public String id = "";//"ID 常⻅ID   ❎" ,
    public String device_id = "";//"ID 设备ID   ❎" ,
    public String company_id = "";//"ID 公司ID   ❎" ,
    public String company_name = "";//"Text 公司名称   ❎" ,
    public String uuid = "";/*"Text 4G飞ID   ❎" ,*/
    public String timestamp = "";//"Time 本体采样时间   ." ,
    public String updated_at = "";//"Time 更新时间   ," auto,
    public int mark = 0;// 0,"N标识码   ." ,
    public int activity_time = 0;// 0 低活动持续时间 分钟   .,
    public int activity_expend = 0;// 0,"N低活动能耗 纳克   ." ,
    public int run_time = 0;// 0 中活动持续时间 分钟   .,
    public int run_expend = 0;// 0,"N中活动能耗 纳克   ." ,
    public int fly_time = 0;// 0 高活动持续时间 分钟   .,
    public int fly_expend = 0;// 0,"N高活动能耗 纳克   ." ,
    public int crawl_time = 0;// 0 反刍持续时间 分钟   .,
    public int crawl_expend = 0;// 0,"N反刍持续能耗 纳克   ." ,
    public int peck_time = 0;// 0 采食持续时间 分钟   .,
    public int peck_expend = 0;// 0,"N采食持续能耗 纳克   ." ,
    public int sleep_time = 0;// 0 静止持续时间 分钟   .,
    public int sleep_expend = 0;// 0,"N静止持续能耗 纳克   ." ,
    public int other_time = 0;// 0 其他持续时间 分钟   .,
    public int other_expend = 0;// 0,"N其他持续能耗 纳克   ." ,
    /**
     * total_expend alone starts at -1, so an unfilled total differs from a real zero total.
     */
    public int total_expend = -1;//"N总能耗 纳克   ." ,
    public int firmware_version = 0;// 0,"N设备版本   ."

}
