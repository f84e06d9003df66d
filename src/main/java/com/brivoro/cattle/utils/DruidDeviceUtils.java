/*
 * Chooses a battery drawable from a numeric battery reading by comparing it against fixed
 * thresholds.
 */
package com.brivoro.cattle.utils;

import com.brivoro.cattle.R;

public class DruidDeviceUtils{

    /**
     * Checks in order: exactly 0 gives icon 0; above 0 up to 3.6 gives icon 1; above 3.6 up to
     * 3.75 gives icon 2; above 3.75 and below 3.9 gives icon 3; 3.9 and above gives icon 4. A
     * negative value or NaN matches no branch and keeps icon 3. For example, 3.8 yields
     * icon_battery_3.
     */
    public static int getBatteryImgRes(double battery){
        int imageRes = R.drawable.icon_battery_3;
        if(battery == 0){
            imageRes = R.drawable.icon_battery_0;
        }else if(battery > 0 && battery <= 3.6){
            imageRes = R.drawable.icon_battery_1;
        }else if(battery > 3.6 && battery <= 3.75){
            imageRes = R.drawable.icon_battery_2;
        }else if(battery > 3.75 && battery < 3.9){
            imageRes = R.drawable.icon_battery_3;
        }else if(battery >= 3.9){
            imageRes = R.drawable.icon_battery_4;
        }
        return imageRes;
    }

    /**
     * Thresholds here are: below 0.11 gives icon 1, below 0.54 gives icon 2, below 0.72 gives icon
     * 3, and anything else gives icon 4. NaN matches no branch and keeps icon 3.
     */
    private static int getValidBattery(double value){
        int imageRes = R.drawable.icon_battery_3;
        if(value < 0.11){
            imageRes = R.drawable.icon_battery_1;
        }else if(value >= 0.11 && value < 0.54){
            imageRes = R.drawable.icon_battery_2;
        }else if(value >= 0.54 && value < 0.72){
            imageRes = R.drawable.icon_battery_3;
        }else if(value >= 0.72){
            imageRes = R.drawable.icon_battery_4;
        }
        return imageRes;
    }
}
