/*
 * Maps a battery voltage to a drawable id through DruidDeviceUtils.
 */
package com.brivoro.cattle.utils;

public class VoltageUtils {
    public static int getVoltageResId(double voltage) {
        return DruidDeviceUtils.getBatteryImgRes(voltage);
    }
}
