/*
 * Serializable per-device ODBA value for one dated slot, with owner, nickname, average and
 * overstep percentage. ComparatorOdbaRange sorts these by index ascending. Both date getters first
 * call setDateIndex(date), which fills preDateIndex and lastDateIndex, then reformat date.
 */
package com.brivoro.cattle.entity;

import com.brivoro.cattle.utils.DateUtils;

import java.io.Serializable;

public class ODBARange implements Serializable {
    public String id = "";
    public String device_id = "";
    public String uuid = "";
    public String owner_id = "";
    public int mark = 0;
    public int index = 0;
    public int type = 0;
    public String date = "";//当前的时间
    public String dateIndex = "";
    public String preDateIndex = "";
    public String lastDateIndex = "";
    public String timestamp = "";
    public int timeIndex = 0;//时间坐标 0 1 2
    public int odba = 0;//odba
    public int change_index = 0;
    /**
     * Defaults to "--" instead of empty, unlike the other strings.
     */
    public String nickname = "--";
    public String avatar = "";
    public int average = 0;
    public int overstep = 0;//超出平均百分比

    /**
     * Splits date on "-" and returns only the last two parts joined by "-": a date "a-b-c" gives
     * "b-c", and any other part count gives "". It returns a value built from date, not the
     * dateIndex field.
     */
    public String getDateIndex() {
        String time = "";
        try {
            setDateIndex(date);
            String[] split = date.split("-");
            if (split.length == 3) {
                time = split[1] + "-" + split[2];
            }
        } catch (Exception e) {

        }
        return time;
    }

    /**
     * Same steps as getDateIndex but joins the parts with 月 and 日, so "a-b-c" gives "b月c日"; other
     * part counts or exceptions give "".
     */
    public String getTimeMonthDay() {
        String time = "";
        try {
            setDateIndex(date);
            String[] split = date.split("-");
            if (split.length == 3) {
                time = split[1] + "月" + split[2] + "日";
            }
        } catch (Exception e) {

        }
        return time;
    }

    /**
     * Sets the neighbours from DateUtils.getPreChartTime with offsets -1 and 1; the dateIndex
     * field itself is left unchanged.
     */
    public void setDateIndex(String date) {
        this.preDateIndex = DateUtils.getPreChartTime(date, -1);
        this.lastDateIndex = DateUtils.getPreChartTime(date, 1);
    }
}
