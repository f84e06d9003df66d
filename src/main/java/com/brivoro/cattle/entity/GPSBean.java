package com.brivoro.cattle.entity;

import java.io.Serializable;

public class GPSBean implements Serializable {
	/**
	 * No field has an initializer, so strings are null and numbers are 0 until parsed; a 0
	 * latitude or longitude cannot be told apart from an unset one.
	 */
	public String id;
//	def	ID /ormID (dbID int64 /orm:",pk")	常⻅ID
	public String device_id;
//	def	ID /orm:"-" 	设备ID
	public String company_id;
//	def	ID /orm:"-"	公司ID
	public String company_name;
//	def	Text /orm:"-" 	公司名称
	public String uuid;
//	def	Text /orm:"-"	4G飞ID
	public int mark;
//	def	N标识码
	public double latitude;//: 「｜」orm:"nozero"	纬度
	public double longitude;//: 「｜」orm:"nozero"	经度
	public double altitude;
//	def	N海拔 /meter 「｜」orm:"-“	米
	public double pressure;
//	def	N⼤⽓压⼒ /orm:"-“	⼤⽓压⼒
	public double battery_voltage;
//	def	N终端待机电压 /orm:zero	终端待机电压
	public double temperature;
//	def	N环境温度 /orm:"-"	环境温度
	public int used_star;
//	def	N定位时使⽤的卫星数量 /orm:"-"	(可⻅/⽤于定位的)卫星数量
	public int view_star;
//	def	N定位时可⻅的卫星数量 /orm:"-" 	可⻅卫星数量
	public int firmware_version;
//	def	N设备版本 /orm:"-" 	设备版本
	public int point_location = 0;
//	def	N点位定位成功次数/持续次数 /orm:"-" 	点位定位成功次数/持续次数
	public double humidity;
//	def	N相对湿度 /orm:"-" 	相对湿度
	public double light;
//	def	N光照强度 /orm:"-" 	光照强度
	public double speed;// 移动速度 m/s
//	def	N移动速度 /orm:"-"	移动速度
	public double horizontal;
	public double vertical;
//	def	N垂直速度 /orm:"-" 	垂直速度
	public double dimension;
//	def	N维度 /orm:"-" 	维度
	public double course;//航向角
//	def	N航向 /orm:"-" 	航向
	public double signal_strength;/* 0-9 信号强度指标 */
//	def	N信号强度 /orm:"-" 	信号强度
	public String timestamp;
//	def	Timestamp ""	采样时间
	public String updated_at;
//	def	Timestamp "" orm:"auto"	更新时间
}
