/*
 * Holds process-wide mutable state in public static fields, shared by any class without
 * synchronization; every value returns to its initializer when the process restarts.
 */
package com.brivoro.cattle.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppConstant {
	/**
	 * 登录标识
	 */
	public static boolean isLogined = false;
	public static boolean AppDebugMode = false;
	public static String username = "";
	public static boolean hasNetWork = false;
	public static boolean autoBiological = false;

	/**
	 * 添加动物 新增seq
	 */
	public static int sequence = 1;
	public static boolean isUser;

	/**
	 * 地图放大参数集
	 */
	public static Map<Float, Float> zoomMap = new LinkedHashMap<Float, Float>();

}
