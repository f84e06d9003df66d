/*
 * Converts server time strings and formats them for display, comparison and chart ranges. Server
 * times arrive as UTC text such as 2017-06-21T07:51:25Z. They are parsed in UTC and rendered as
 * "yyyy-MM-dd HH:mm:ss" text in a zone string, either passed by the caller or read from
 * CamelApp.mInstance.getZoomValues(). Many helpers chain through that text form and parse it back
 * with device-default-zone formatters to get weekdays, elapsed-time labels, chart indexes or epoch
 * values. A second group builds UTC strings with milliseconds (getRFC3339, localToUtc) and steps
 * dates by a day, week or month. Each call creates its own SimpleDateFormat, so no formatter state
 * is shared between calls.
 */
package com.brivoro.cattle.utils;

import android.text.format.DateFormat;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Local wall-clock pattern: the zone conversions below render to it, and several parsers read
     * it back.
     */
    public static final String LocalTimePatten = "yyyy-MM-dd HH:mm:ss";
    /**
     * Month-and-day display pattern with literal characters between the fields; only
     * utc2ZoomTimeYearDate uses it.
     */
    public static final String LocalYearPatten = "MM月dd日";

    /**
     * Pattern for server UTC input, without milliseconds or a zone designator.
     * SimpleDateFormat.parse(String) stops after the seconds field, so a trailing "Z" or ".SSSZ"
     * in the input is ignored rather than rejected.
     */
    public static final String UtcTimePatten = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String YEAR_MONTH_DAY = "yyyy-MM-dd";
    public static final String YEAR_MONTH = "yyyy-MM";

    /**
     * Formats in the device default zone.
     */
    public static String getDayTimeFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(YEAR_MONTH_DAY);
        return sdf.format(date);
    }

    /**
     * Today's date in the device default zone, for example "2017-06-21".
     */
    public static String getCurrentTime(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(YEAR_MONTH_DAY);
        return sdf.format(date);
    }
    /**
     * utc时间转换
     *
     * @return String
     */
    public static String getUTCTime() {
        //取得本地时间：
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        //取得时间偏移量：
        final int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        //取得夏令时差：
        final int dstOffset = cal.get(Calendar.DST_OFFSET);
        //从本地时间里扣除这些差量，即可以取得UTC时间：
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        // The calendar now holds UTC wall-clock fields, so the literal Z suffix matches them. For
        // example, at a +8h offset with no daylight saving, 15:00 local becomes 07:00.
        return DateFormat.format("yyyy'-'MM'-'dd'T'kk':'mm':'ss'Z'", cal).toString();
    }

    /**
     * 根据生日计算年龄提示
     */
    public static String getBirthDayTips(String choose_time) {
        String age_years = "";
        long oneDay = 24 * 60 * 60 * 1000;
        // The input is rendered at zero offset first, so the birthday's UTC date is the text
        // handed to DateTimeUtils.getStringToDate with a day pattern.
        long chooseL = DateTimeUtils.getStringToDate(utc2Local(choose_time, "GMT-0:00"), "yyyy-MM-dd");
        long nowL = System.currentTimeMillis();
        if (nowL > chooseL) {
            long defer = (nowL - chooseL);
            // Any positive gap up to 365 days counts as one year. Beyond that, years are whole
            // 365-day blocks rounded down, so 800 days gives 800/365 = 2. A birthday at or after
            // now yields the empty string.
            if (defer <= 365 * oneDay) {
                age_years = "1岁";
            } else {
                age_years = (defer / (365 * oneDay)) + "岁";
            }
        } else {
            age_years = "";
        }
        return age_years;
    }


    public static boolean checkIputTime(String input) {
        long chooseL = DateTimeUtils.getStringToDate(input, "yyyy-MM-dd");
        long nowL = System.currentTimeMillis();
        // True only when the parsed date lies strictly before the current instant.
        return nowL > chooseL;
    }

    /**
     * 判断夜间
     *
     * @param utcTime 格式: xxxx-xxx-xxxTxx:xx:xxZ
     * @return 是否为夜间
     */
    public static boolean isNight(String utcTime) {
        // Only the hour field is used, so minutes and seconds do not count: 09:59 still reads as
        // hour 9.
        double[] utchours = parseTimeFromUTC(utcTime);
        // The shift is a fixed 8 hours and ignores the configured zone. For example, 13:00Z
        // becomes 21, which is night; 02:00Z becomes 10, which is day; 18:00Z becomes 26 and wraps
        // to 2.
        double targetHours = utchours[0] + 8;
        if (targetHours >= 24) {
            targetHours -= 24;
        }

        return (targetHours >= 0 && targetHours <= 9) ||
                (targetHours >= 20 && targetHours <= 24);
    }

    /**
     * 判断是否是最新,不带"ms"
     *
     * @param severTime 服务端时间
     * @param localTime 本地时间
     * @return 是否是最新
     */
    public static boolean isNeedUp(String severTime, String localTime) {
        // If either string lacks a T or a Z, no comparison happens and the method returns true.
        if (severTime.contains("T") && severTime.contains("Z")
                && localTime.contains("T") && localTime.contains("Z")) {

            int[] severDate = parseDateFromUTC(severTime);
            double[] severHours = parseTimeFromUTC(severTime);
            int[] localDate = parseDateFromUTC(localTime);
            double[] localHours = parseTimeFromUTC(localTime);

            // Year, month and day are compared in order, and the first differing field decides: a
            // later server value returns false, an earlier one returns true. For example, server
            // 2017-06-21 against local 2017-06-20 returns false.
            for (int i = 0; i < severDate.length; i++) {
                if (severDate[i] > localDate[i]) {
                    return false;
                } else if (severDate[i] < localDate[i]) {
                    return true;
                }
            }

            // Hour, minute and second are compared the same way. Identical timestamps fall through
            // to true.
            for (int i = 0; i < severHours.length; i++) {
                if (severHours[i] > localHours[i]) {
                    return false;
                } else if (severHours[i] < localHours[i]) {
                    return true;
                }
            }

        }

        return true;
    }

    //默认utc时间格式 ,不带ms
    //xxxx-xx-xxTxx:xx:xxZ

    private static int[] parseDateFromUTC(String utcTime) {
        // Splits the text before the first T on '-'. Fewer than three parts leave zeros, and more
        // than three throw ArrayIndexOutOfBoundsException. Strings without a T, such as
        // "2017-6-21" from getWeek, are split whole.
        String[] dateSplits = utcTime.split("T")[0].split("-");
        int[] dateUTC = new int[3];
        for (int i = 0; i < dateSplits.length; i++) {
            dateUTC[i] = Integer.parseInt(dateSplits[i]);
        }

        return dateUTC;
    }

    private static double[] parseTimeFromUTC(String utcTime) {
        // Needs a T, or the [1] index throws. Text after Z is dropped, so fractional seconds such
        // as "25.123" still parse as a double.
        String[] timeSplits = utcTime.split("T")[1].split("Z")[0].split(":");
        double[] timeUTC = new double[3];
        for (int i = 0; i < timeSplits.length; i++) {
            timeUTC[i] = Double.parseDouble(timeSplits[i]);
        }

        return timeUTC;
    }

    /**
     * UTC转换为指定时区时间
     */
    public static String utc2Local(String utcTime, String gmt) {
        String result = "";
        try {
            // A parse failure prints the trace and leaves the date null. The outer catch then
            // turns the resulting exception into the empty string.
            SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
            utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
            Date gpsUTCDate = null;
            try {
                gpsUTCDate = utcFormater.parse(utcTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat localFormater = new SimpleDateFormat(LocalTimePatten);
            localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
            result = localFormater.format(gpsUTCDate.getTime());
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * utc时间转指定时区时间
     *
     * @param utcTime utc时间
     * @param gmt     时区
     * @return 指定时区时间
     */
    public static String utc2ZoomTime(String utcTime, String gmt) {
        // This method has no outer catch. A parse failure leaves the date null, and getTime then
        // throws NullPointerException to the caller. The single-argument utc2ZoomTime wraps this
        // call and returns "--" instead.
        SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat localFormater = new SimpleDateFormat(LocalTimePatten);
        localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }

    /**
     * utc时间转星期
     */
    public static String getTimeWeek(String utc) {
        String week = "";
        try {
            // The zone-converted text is parsed back in the device default zone, and only its
            // calendar fields are read. The weekday is therefore that of the date in the
            // configured zone.
            String utctime = utc2ZoomTimeYearMonthDate(utc);
            Date date = timeToDate(utctime);
            String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 is Sunday. Any failure earlier in
            // the block leaves the empty string.
            int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (w < 0)
                w = 0;
            week = weekDays[w];
        } catch (Exception e) {
        }
        return week;
    }

    /**
     * Parses in the device default zone and returns null on failure.
     */
    public static Date timeToDate(String str) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(str);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * 时区转时间
     */
    public static String utc2ZoomTimeYearMonthDate(String utcTime) {
        SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat localFormater = new SimpleDateFormat(LocalTimePatten);
        // Renders in the configured zone instead of a caller-supplied one. A parse failure throws
        // to the caller, as in utc2ZoomTime.
        localFormater.setTimeZone(TimeZone.getTimeZone(CamelApp.mInstance.getZoomValues()));
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }


    public static String utc2ZoomTimeYearDate(String utcTime) {
        SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Keeps only the zero-padded month and day, in the configured zone.
        SimpleDateFormat localFormater = new SimpleDateFormat(LocalYearPatten);
        localFormater.setTimeZone(TimeZone.getTimeZone(CamelApp.mInstance.getZoomValues()));
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }

    public static String utc2ZoomTimeDiffer(String utcTime) {
        DecimalFormat fnum = new DecimalFormat("##0.0");
        String gmt = CamelApp.mInstance.getZoomValues();
        // Both instants are formatted in the same zone and parsed back the same way, so the zone
        // offset cancels and differ is the real elapsed milliseconds.
        String time = utc2ZoomTime(utcTime, gmt);
        // The current time carries milliseconds and Z, which the UTC pattern ignores when parsing,
        // so now is truncated to the second.
        String local = getRFC3339();
        local = utc2ZoomTime(local, gmt);
        long time_ = getCalendarTimeStamp(time);
        long local_ = getCalendarTimeStamp(local);
        long differ = local_ - time_;

        float seconds = differ / 1000F;
        float minutes = seconds / 60F;
        float hours = minutes / 60F;
        float day = hours / 24F;
        float year = day / 365F;

        String time_show = "";
        // A negative differ, meaning a future time, lands in this first branch. For example,
        // 90,000 ms gives 90 seconds, which is 1.5 minutes and shows "1.5" with the minutes
        // suffix. From one day upward, the day count is compared against 365.
        if (differ < 1000) {
            time_show = fnum.format(differ) + "毫秒前";
        } else if (differ < (1000 * 60)) {//小于一分钟 秒
            time_show = fnum.format(seconds) + "秒前";
        } else if (differ < (1000 * 60 * 60)) {//小于一小时 分钟
            time_show = fnum.format(minutes) + "分钟前";
        } else if (differ < (1000 * 60 * 60 * 24)) {//小时
            time_show = fnum.format(hours) + "小时前";
        } else if (day < 365) {//天
            time_show = fnum.format(day) + "天前";
        } else {
            time_show = fnum.format(year) + "年前";
        }
        return time_show;
    }

    /**
     * utc转时区时间
     */
    public static String utc2ZoomTime(String utc) {
        // Returns "--" when the zone lookup or the conversion throws.
        String time = "--";
        try {
            String gmt = CamelApp.mInstance.getZoomValues();
            time = utc2ZoomTime(utc, gmt);
        } catch (Exception e) {
        }
        return time;
    }

    /**
     * utc时间 转差值
     */
    public static String utc2Differ(String utc) {
        String gmt = CamelApp.mInstance.getZoomValues();
        String time = utc2ZoomTime(utc, gmt);
        String local = getRFC3339();
        // Now is converted the same way as the input, so the zone offset cancels in the
        // difference.
        local = utc2ZoomTime(local, gmt);
        long timeL = getCalendarTimeStamp(time);
        long localL = getCalendarTimeStamp(local);

        return getTime(timeL, localL);
    }

    private static String getTime(long user_time, long current_time) {
        String time = "";
        long diff;
        long day = 0;
        long hour = 0;
        // For example, 93,600,000 ms is 26 hours, which gives day 1 and hour 2. Under one day only
        // whole hours appear, so 59 minutes reports 0 hours.
        diff = (long) (current_time - user_time);
        if (diff >= 1000 * 60 * 60 * 24) {
            day = diff / (1000 * 60 * 60 * 24);
            hour = diff % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
            time = day + "天" + hour + "小时前";
        } else {
            hour = diff / (1000 * 60 * 60);
            time = hour + "小时前";
        }
        return time;
    }

    /**
     * 时间 -> 时间戳
     *
     * @return 时间戳
     */
    public static long getCalendarTimeStamp(String time) {
        // Parses in the device default zone. On ParseException it returns 0, the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timestamp = 0;
        try {
            timestamp = sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * 获取日期
     */
    public static String getUTCDate(String utc) {
        // Keeps only month and day without padding, for example "6-21 " followed by the weekday.
        // The weekday is taken from the zone-converted date.
        String gmt = CamelApp.mInstance.getZoomValues();
        String utc1 = utc2ZoomTime(utc, gmt);
        int[] date = parseDateTFromUTC(utc1);
        String dateStr = "";
        for (int i = 0; i < date.length; i++) {
            switch (i) {
                case 1:
                    dateStr += date[i] + "-";
                    break;
                case 2:
                    dateStr += date[i];
                    break;
            }
        }
        // getWeek receives unpadded text such as "2017-6-21", which the day-pattern parser
        // accepts.
        return dateStr + " " + getWeek(date[0] + "-" + date[1] + "-" + date[2]);
    }

    private static int[] parseDateTFromUTC(String utcTime) {
        // 2017-06-21 11:52:32
        String[] dateSplits = utcTime.split(" ")[0].split("-");
        // Expects the space-separated form produced by utc2ZoomTime. Only the date before the
        // first space is split, and a string without a space throws on index [0] only if it is
        // empty.
        int[] dateUTC = new int[3];
        for (int i = 0; i < dateSplits.length; i++) {
            dateUTC[i] = Integer.parseInt(dateSplits[i]);
        }

        return dateUTC;
    }

    /**
     * 获取时间
     */
    public static String getUTCTime(String utc) {
        String gmt = CamelApp.mInstance.getZoomValues();
        String time = utc2ZoomTime(utc, gmt);
        double[] times = parseTimeTFromUTC(time);
        String timeStr = "";
        for (int i = 0; i < times.length; i++) {
            switch (i) {
                case 0:
                    // The hour is left unpadded, the minute is padded to two digits, and seconds
                    // are dropped. For example, 07:05:30 becomes "7:05".
                    timeStr += (int) times[i] + ":";
                    break;
                case 1:
                    int cc = (int) times[i];
                    if (("" + cc).length() < 2) {
                        timeStr += "0" + cc;
                    } else {
                        timeStr += cc;
                    }
                    break;
            }
        }
        return timeStr;
    }

    private static double[] parseTimeTFromUTC(String utcTime) {
        // 07:51:25Z
        String timeStr = utcTime.split(" ")[1];
        // The input must contain a space before the time, or the [1] index above throws. A Z left
        // on the time part is cut before splitting on ':'.
        if (timeStr.contains("Z")) {
            timeStr = timeStr.split("Z")[0];
        }
        String[] timeSplits = timeStr.split(":");
        double[] timeUTC = new double[3];
        for (int i = 0; i < timeSplits.length; i++) {
            timeUTC[i] = Double.parseDouble(timeSplits[i]);
        }

        return timeUTC;
    }

    public static String getWeek(String pTime) {
        String Week = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps the current time, so today's weekday is
            // returned.
            int[] date = parseDateFromUTC(pTime);
            String time = date[0] + "-" + date[1] + "-" + date[2];
            c.setTime(format.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // DAY_OF_WEEK is always 1 to 7, so exactly one branch appends a name from the string
        // resources.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            Week += CamelApp.mInstance.getString(R.string.sun);
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {
            Week += CamelApp.mInstance.getString(R.string.mon);
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 3) {
            Week += CamelApp.mInstance.getString(R.string.tues);
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 4) {
            Week += CamelApp.mInstance.getString(R.string.wed);
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 5) {
            Week += CamelApp.mInstance.getString(R.string.thur);
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 6) {
            Week += CamelApp.mInstance.getString(R.string.fri);
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 7) {
            Week += CamelApp.mInstance.getString(R.string.sat);
        }
        return Week;
    }

    public static String getRFC3339() {
        // Current time in UTC with milliseconds. "gmt" resolves to the zero-offset zone, since
        // getTimeZone falls back to GMT for IDs it does not recognize.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = sdf.format(new Date());
        return gmtTime;
    }

    public static String getRFC3339(String local) {
        // The input is read as midnight UTC, so "2017-06-22" gives "2017-06-22T00:00:00.000Z". A
        // parse failure leaves the date null, and format then throws.
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
        Date localDate = null;
        try {
            localDate = utcFormater.parse(local);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = sdf.format(localDate);
        return gmtTime;
    }


    public static String getRFC3339(String local, String patter) {
        // Same as the one-argument form but with the caller's pattern. The text is still read as
        // UTC.
        SimpleDateFormat utcFormater = new SimpleDateFormat(patter);
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
        Date localDate = null;
        try {
            localDate = utcFormater.parse(local);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = sdf.format(localDate);
        return gmtTime;
    }


    /***************************************************数据分析*****************************************************/
    public static int getAnalysisTimeIndexHours(int time) {
        int time_index = -1;
        try {
            String local = DateTimeUtils.getTimeStampToLocal(time);
            Date date = DateTimeUtils.stringToDate(local, "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // HOUR_OF_DAY gives 0 to 23. The index stays -1 if any step throws.
            time_index = cal.get(Calendar.HOUR_OF_DAY);
            if (time_index > 24)
                time_index -= 24;
        } catch (Exception e) {
        }
        return time_index;
    }

    public static int getAnalysisTimeIndexDate(int time) {
        int time_index = -1;
        try {
            String local = DateTimeUtils.getTimeStampToLocal(time);
            // The local text is read as if it were UTC and then rendered in the configured zone.
            // The day is therefore taken after shifting by that zone's offset.
            String utc = getRFC3339(local, "yyyy-MM-dd HH:mm:ss");
            String gmt = CamelApp.mInstance.getZoomValues();
            String local_date = utc2ZoomTime(utc, gmt);
            Date date = DateTimeUtils.stringToDate(local_date, "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            time_index = cal.get(Calendar.DAY_OF_MONTH);
            // Days 25 to 31 fold to 1 to 7, so results range from 1 to 24, or -1 on failure.
            if (time_index > 24)
                time_index -= 24;
        } catch (Exception e) {
        }
        return time_index;
    }

    public static int getAnalysisTimeIndexWeek(int time) {
        int time_index = -1;
        try {
            String local = DateTimeUtils.getTimeStampToLocal(time);
            String utc = getRFC3339(local, "yyyy-MM-dd HH:mm:ss");
            String gmt = CamelApp.mInstance.getZoomValues();
            String local_date = utc2ZoomTime(utc, gmt);
            Date date = DateTimeUtils.stringToDate(local_date, "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Gives 1 (Sunday) to 7 (Saturday), or -1 on failure.
            time_index = cal.get(Calendar.DAY_OF_WEEK);
            if (time_index > 24)
                time_index -= 24;
        } catch (Exception e) {
        }
        return time_index;

    }

    public static int getAnalysisLoveIndex(int type, int time) {
        int index = 0;
        /**
         * 0--时间，1--星期，2--日期
         */
        switch (type) {
            case 0:
                int hours_type = getAnalysisTimeIndexHours(time);
                // Buckets hours 0–7 to 0, 8–15 to 1 and 16–23 to 2. A failure gives -1/8, which
                // truncates to 0.
                index = hours_type / 8;
                break;
            case 1:
                int timeType = getAnalysisTimeIndexWeek(time);
                // Passes the weekday through directly: 1 to 7, or -1 on failure.
                index = timeType;
                break;
            case 2:
                int date_type = getAnalysisTimeIndexDate(time);
                // The folded day 1 to 24 divided by 4 gives 0 to 6. For example, 13 gives 3, and
                // 28 folds to 4 and gives 1. Any type other than 0, 1 or 2 leaves index at 0.
                index = date_type / 4;
                break;
        }
        return index;
    }

    public static String getOnDayUtc(String time) {

        // Steps forward by a fixed 86,400,000 ms, not by a calendar day.
        long oneDay = 24 * 60 * 60 * 1000;
        long chooseL = com.elbelix.library.utils.DateTimeUtils.getStringToDate(time, "yyyy-MM-dd");

        String local = com.elbelix.library.utils.DateTimeUtils.getTimeStampToLocal(chooseL + oneDay, "yyyy-MM-dd HH:mm:ss");
        // localToUtc with the day pattern reads only the date part, so the result is the UTC
        // instant at which that next day starts in the configured zone.
        return localToUtc(local, "yyyy-MM-dd");
    }

    public static String getNextDay(String time) {
        long oneDay = 24 * 60 * 60 * 1000;
        long chooseL = com.elbelix.library.utils.DateTimeUtils.getStringToDate(time, "yyyy-MM-dd");
        String local = com.elbelix.library.utils.DateTimeUtils.getTimeStampToLocal(chooseL + oneDay, "yyyy-MM-dd HH:mm:ss");
        // Returns local "yyyy-MM-dd HH:mm:ss" text, with no UTC conversion.
        return local;
    }

    public static String getOnWeekUtc(String time) {
        long oneDay = 24 * 60 * 60 * 1000;
        long chooseL = com.elbelix.library.utils.DateTimeUtils.getStringToDate(time, "yyyy-MM-dd");
        long chool = oneDay * 7;
        // Seven fixed-length days ahead, returned as local text.
        String local = com.elbelix.library.utils.DateTimeUtils.getTimeStampToLocal(chooseL + chool, "yyyy-MM-dd HH:mm:ss");
        return local;
    }

    public static String getOnMonthUtc(String time) {
        Date date = DateTimeUtils.stringToDate(time, "yyyy-MM");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries into the year, so "2017-12" moves to 2018-01.
        c.add(Calendar.MONTH, 1);
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM");
        String next_moth = sim.format(c.getTime());
        long chooseL = com.elbelix.library.utils.DateTimeUtils.getStringToDate(next_moth, "yyyy-MM");
        // The month string is turned into a timestamp and formatted back as full local text for
        // that month.
        String local = com.elbelix.library.utils.DateTimeUtils.getTimeStampToLocal(chooseL, "yyyy-MM-dd HH:mm:ss");
        return local;
    }

    public static String localToUtc(String local, String patter) {
        // Fallback value that reads the input as UTC. It is returned unchanged if the
        // configured-zone parse below fails.
        String utc = getRFC3339(local, patter);
        String gmt = CamelApp.mInstance.getZoomValues();
        // The local text is read in the configured zone and rendered as UTC. For example, at
        // GMT+8:00 "2017-06-22" gives "2017-06-21T16:00:00.000Z".
        SimpleDateFormat localFormater = new SimpleDateFormat(patter);
        localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {
            utc = sdf.format(localFormater.parse(local));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utc;
    }

    /**
     * UTC转换 时间戳
     *
     * @param utcTime utctime
     * @return 时间戳
     */
    public static int getServerUtc2TimeStamp(String utcTime) {
        int timeStamp = 0;
        try {
            // The zone-converted text is parsed back in the device default zone. The result equals
            // true epoch seconds only when the two zones match; otherwise it is shifted by their
            // offset difference.
            String localTime = utc2LocalZoomSet(utcTime);
            Date date = getDateByPattern(localTime);
            long value = date.getTime();
            // Converts milliseconds to whole seconds as an int. A value beyond Integer.MAX_VALUE
            // makes parseInt throw, and that or a null date returns 0.
            timeStamp = Integer.parseInt(value / 1000 + "");
        } catch (Exception e) {
        }
        return timeStamp;
    }

    public static Date getDateByPattern(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat(LocalTimePatten);
        Date date = null;
        try {
            // Parses in the device default zone and returns null on failure.
            date = sdf.parse(time);
        } catch (Exception e) {
        }
        return date;
    }


    /**
     * UTC转换为GMT-0:00时间
     */
    public static String utc2LocalZoom0(String utcTime) {
        String result = "";
        try {
            SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
            utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
            Date gpsUTCDate = null;
            try {
                gpsUTCDate = utcFormater.parse(utcTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat localFormater = new SimpleDateFormat(LocalTimePatten);
            // Zero offset, so the result is the same as utc2Local(utcTime, "GMT-0:00"): the UTC
            // wall clock, or the empty string on failure.
            localFormater.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
            result = localFormater.format(gpsUTCDate.getTime());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 时区转时间
     */
    public static String utc2LocalZoomSet(String utcTime) {
        String result = "";
        try {
            SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
            utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
            Date gpsUTCDate = null;
            try {
                gpsUTCDate = utcFormater.parse(utcTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat localFormater = new SimpleDateFormat(LocalTimePatten);
            String gmt = CamelApp.mInstance.getZoomValues();
            // Uses the configured zone and returns the empty string if anything throws.
            localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
            result = localFormater.format(gpsUTCDate.getTime());
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 获取偏移count天后的日期，show_time为空时以当前日期为准
     */
    public static String getPreChartTime(String show_time, int count) {
        String timer = "";
        // show_time must not be null. An empty string means the step starts from today.
        if (!show_time.isEmpty()) {
            Date date = DateTimeUtils.getDateByPattern(show_time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // cal.add carries over month and year, so "2017-06-30" with count 1 gives
            // "2017-07-01". A negative count moves back.
            cal.add(Calendar.DAY_OF_MONTH, count);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String months = month + "";
            // 0 + months concatenates as strings, so "7" becomes "07".
            if (months.length() == 1) {
                months = 0 + months;
            }
            String days = day + "";
            if (days.length() == 1) {
                days = 0 + days;
            }
            timer = year + "-" + months + "-" + days;
        } else {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, count);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String months = month + "";
            if (months.length() == 1) {
                months = 0 + months;
            }
            String days = day + "";
            if (days.length() == 1) {
                days = 0 + days;
            }
            timer = year + "-" + months + "-" + days;
        }
        return timer;
    }

    /**
     * 判断是否早于当前日期
     */
    public static boolean isChangeNow(String show_time) {
        Date date = DateTimeUtils.getDateByPattern(show_time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long pre = cal.getTimeInMillis();

        Date date1 = DateTimeUtils.getDateByPattern(DateTimeUtils.getCurrentYearMonthDate());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        long now = cal1.getTimeInMillis();
        // True only when show_time is strictly earlier than the current date from DateTimeUtils.
        return pre < now;
    }

    /**
     * 时间隔多久
     */
    public static int timeChangeIndexSign(String time1, String time2) {
        // The result ranges from 0 to 7 and is derived from the two times after conversion to the
        // configured zone.
        int whichPul = 0;
        String localTime1 = utc2LocalZoomCoustom(time1);
        Date date1 = DateTimeUtils.getDateByPattern2(localTime1);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        int year1 = cal.get(Calendar.YEAR);
        int month1 = cal.get(Calendar.MONTH) + 1;
        int day1 = cal.get(Calendar.DAY_OF_MONTH);
        int hours1 = cal.get(Calendar.HOUR_OF_DAY);
        int mins1 = cal.get(Calendar.MINUTE);

        String localTime2 = utc2LocalZoomCoustom(time2);
        Date date2 = DateTimeUtils.getDateByPattern2(localTime2);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH) + 1;
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);
        int hours2 = cal2.get(Calendar.HOUR_OF_DAY);
        int mins2 = cal2.get(Calendar.MINUTE);

        // Only "greater than" is tested at each level. A later year, month or day in time2 gives
        // 7, while an earlier one falls through to the next field.
        if (year2 > year1) {
            whichPul = 7;
        } else {
            if (month2 > month1) {
                whichPul = 7;
            } else {
                if (day2 > day1) {
                    whichPul = 7;
                } else {
                    // On the same day, the absolute hour gap is capped at 7; for example, 10:15
                    // against 13:40 gives 3. Within the same hour, different minutes give 0 and
                    // identical minutes give 1.
                    whichPul = Math.abs(hours2 - hours1);
                    if (whichPul >= 7) {
                        whichPul = 7;
                    } else if (whichPul == 0) {
                        int min = Math.abs(mins2 - mins1);
                        if (min > 0) {
                            whichPul = 0;
                        } else {
                            whichPul = 1;
                        }
                    }
                }
            }
        }
        return whichPul;
    }

    /**
     * 自定义时间
     */
    public static String utc2LocalZoomCoustom(String utc) {
        String result = "";
        try {
            SimpleDateFormat utcFormater = new SimpleDateFormat(DateUtils.UtcTimePatten);
            utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
            Date gpsUTCDate = null;
            try {
                gpsUTCDate = utcFormater.parse(utc);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat localFormater = new SimpleDateFormat(LocalTimePatten);
            String gmt = CamelApp.mInstance.getZoomValues();
            // Uses the configured zone, the same way utc2LocalZoomSet does, and returns the empty
            // string on failure.
            localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
            result = localFormater.format(gpsUTCDate.getTime());
        } catch (Exception e) {
        }
        return result;
    }

}
