/*
 * Serializable snapshot of a device's latest GPS fix: position, altitude, pressure, battery,
 * temperature, satellite counts, environment readings, motion values, signal strength, timestamps
 * and a city name.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class LastGPSBean implements Serializable {
	public String device_id;
	public String uuid;
	public int mark;
	public double latitude;//: 「｜」orm:"nozero"	纬度
	public double longitude;//: 「｜」orm:"nozero"	经度
	public double altitude;
	public double pressure;
	public double battery_voltage;
	public double temperature;
	public int used_star;
	public int view_star;
	public int firmware_version;
	/**
	 * The only field with an explicit initializer; the other numbers default to 0 and the strings
	 * to null.
	 */
	public int point_location = 0;
	public double humidity;
	public double light;
	public double speed;// 移动速度 m/s
	public double horizontal;
	public double vertical;
	public double dimension;
	public double course;//航向角
	public double signal_strength;/* 0-9 信号强度指标 */
	public String timestamp;
	public String updated_at;
	public String city;//: "杭州市"
}
