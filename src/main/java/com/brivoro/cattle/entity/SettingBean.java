/*
 * Serializable device configuration record: identity fields, service number, mode and interval
 * pairs for GPRS, behaviour and environment sampling, voltage thresholds for each plus OTA, and
 * the updating user.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class SettingBean implements Serializable {
    /**
     * No initializers here: strings start null and numbers 0, while most other beans here start
     * strings as empty.
     */
    public String id;
    public String updated_at;
    public String company_id;
    public String company_name;
    public String device_id;
    public String uuid;
    public int mark;
    public String sp_number; /* 服务商号码 */
    public int gprs_mode;
    public int gprs_version;
    public int gprs_freq; /* GPRS传输间隔 */
    public int behavior_sampling_mode;
    public int behavior_sampling_freq; /* 行为传感器采样间隔 */
    public int env_sampling_mode;
    public int env_sampling_freq; /* 环境传感器采样间隔 */
    public double gprs_voltage_threshold; /* GPRS电压门限 */
    public double behavior_voltage_threshold; /* 行为传感器电压门限 */
    public double env_voltage_threshold; /* 环境传感器电压门限 */
    public double ota_voltage_threshold; /* OTA升级电压门限 */
    public String updated_by;
}
