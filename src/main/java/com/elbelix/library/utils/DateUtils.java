/*
 * Converts between date strings, Date objects and epoch-millisecond values, and compares them with
 * the current time. Each method builds its own SimpleDateFormat, so no formatter state is shared
 * between calls; only the pattern constants are shared. UTC strings of the form date 'T' time 'Z'
 * are handled in two ways: either parsed by SimpleDateFormat in the UTC zone and rendered in
 * another zone, or split by hand into numeric arrays that isNeedUp and isNight compare field by
 * field. Turning pattern strings into millisecond values is delegated to DateTimeUtils.
 */
package com.elbelix.library.utils;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    //月日格式 MM月dd日

    public static final String LocalYearPatten = "MM月dd日";

    //默认规格的utc时间
    public static final String UtcTimePatten = "yyyy-MM-dd'T'HH:mm:ss";
    //默认规格的本地时间
    public static final String LocalTimePatten = "yyyy-MM-dd HH:mm:ss";


    /**
     * 获取日期转化成的指定格式
     */
    public static String getDayTimeFromDate(Date date) {

        // No zone is set on the formatter, so the result uses the device default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(YEAR_MONTH_DAY);
        return sdf.format(date);

    }

    /**
     * 获取月转化成的指定格式
     */
    public static String getDayTimeFromMonth(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat(YEAR_MONTH);
        return sdf.format(date);

    }

    /**
     * These are compile-time constants, so the methods above can use them even though they are
     * declared later.
     */
    public static final String YEAR_MONTH_DAY = "yyyy-MM-dd";
    public static final String YEAR_MONTH = "yyyy-MM";

    /**
     * 获取当前时间，格式：yyyy-MM-dd
     */
    public static String getCurrentTime() {

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(YEAR_MONTH_DAY);
        return sdf.format(date);
    }

    /**
     * 获得系统当前时间，并转化成UTC的时间
     */
    public static String getUTCTime() {

        // Moving the calendar back by the zone and daylight-saving offsets makes its local fields
        // read as UTC wall time. For example, at UTC+8 with no DST, 16:00 local becomes 08:00.
        Calendar cal = Calendar.getInstance(Locale.CHINA);

        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);

        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

        // The 'Z' is only a literal suffix: the calendar fields were shifted above, not moved to
        // another zone.
        return DateFormat.format("yyyy'-'MM'-'dd'T'kk':'mm':'ss'Z'", cal).toString();
    }

    /**
     * 获取生日计算年龄
     */
    public static String getBirthDayTips(String choose_time) {
        // The UTC input is rendered with a zero offset as "yyyy-MM-dd HH:mm:ss", then read back
        // with the day pattern. That gives the millisecond value compared with the clock below.
        long chooseL = DateTimeUtils.getStringToDate(utc2Local(choose_time, "GMT-0:00"), YEAR_MONTH_DAY);
        long oneDay = 1000 * 60 * 60 * 24L;
        long nowL = System.currentTimeMillis();
        String s = "";
        //判断选择时间是否大于或是小于当前时间大于则不对
        if (nowL > chooseL) {
            long diff = nowL - chooseL;
            // Ages count whole 365-day spans, with leap days ignored. 200 days gives "1岁", 400
            // days gives 400/365 = 1, so "1岁", and 800 days gives "2岁". A birthday not before now
            // leaves the empty string.
            if (diff <= 365 * oneDay) {
                s = "1岁";
            } else {
                s = diff / (365 * oneDay) + "岁";
            }

        }
        return s;
    }

    /**
     * 判断输入的时间是否在当前时间之前
     */
    public static boolean checkIputTime(String input) {
        long chooseL = DateTimeUtils.getStringToDate(input, YEAR_MONTH_DAY);
        long nowL = System.currentTimeMillis();
        // This is a strict comparison; checkIputAnalysisTime below differs only by also accepting
        // equality.
        return nowL > chooseL;
    }

    /**
     * 判断输入的时间是否在当前时间之前或相同
     */
    public static boolean checkIputAnalysisTime(String input) {
        long chooseL = DateTimeUtils.getStringToDate(input, YEAR_MONTH_DAY);
        long nowL = System.currentTimeMillis();
        return nowL >= chooseL;
    }

    /**
     * 判断输入的日期是否为今天
     */
    public static boolean checkIputAnalysisTimeWeekEqual(String input) {
        long chooseL = DateTimeUtils.getStringToDate(input, YEAR_MONTH_DAY);
        // Both sides go through the day pattern, so parsed day values are compared rather than the
        // live clock.
        long nowL = DateTimeUtils.getStringToDate(DateTimeUtils.getCurrentDateTime(), YEAR_MONTH_DAY);
        return nowL == chooseL;
    }


    public static String getNextWeekDay(String input) {
        long onweek = 1000 * 60 * 60 * 24 * 7L;
        long chooseL = DateTimeUtils.getStringToDate(input, YEAR_MONTH_DAY);
        long week = chooseL + onweek;
        long nowL = DateTimeUtils.getStringToDate(DateTimeUtils.getCurrentDateTime(), YEAR_MONTH_DAY);
        // If a week after the input is still on or before today, that date is returned. Otherwise
        // chooseL + (nowL - chooseL) equals nowL, so today is returned. An input ten days ago
        // gives three days ago; an input three days ago gives today.
        if (week <= nowL) {
            week = chooseL + onweek;
        } else {
            week = chooseL + ((nowL - chooseL));
        }
        String time = DateTimeUtils.getTimeStampToLocal(week, YEAR_MONTH_DAY);

        return time;
    }

    public static String getNextDay(String local) {
        long chooseL = DateTimeUtils.getStringToDate(local, YEAR_MONTH_DAY);
        long onday = 60 * 60 * 24 * 1000L;
        // Exactly 24 hours are added, and the result carries a time part because it is formatted
        // with LocalTimePatten.
        return DateTimeUtils.getTimeStampToLocal(chooseL + onday, LocalTimePatten);
    }

    public static String localToUtc(String local, String patten) {

        // Every stage reads and writes in UTC or a zero GMT offset, so the wall-clock fields pass
        // through unchanged. For example, 10:30:15 comes back as "T10:30:15.000Z". Sub-second
        // digits are lost because utc2ZoomTime parses only up to seconds.
        return getRFC3339(utc2ZoomTime(getRFC3339(local, patten), "GMT-0:00"), LocalTimePatten);
    }


    public static boolean checkIputAnalysisMonthTime(String input) {
        // This is the month-level form of checkIputAnalysisTime: the input is parsed with
        // YEAR_MONTH and compared with the live clock.
        long chooseL = DateTimeUtils.getStringToDate(input, YEAR_MONTH);
        long nowL = System.currentTimeMillis();
        return nowL >= chooseL;
    }

    public static boolean analysisMonthTimeEqual(String input) {
        long chooseL = DateTimeUtils.getStringToDate(input, YEAR_MONTH);
        long nowL = DateTimeUtils.getStringToDate(DateTimeUtils.getCurrentYearMonth(), YEAR_MONTH);
        return nowL == chooseL;
    }

    /**
     * 根据给定的utc时间判断是否是北京时间的夜晚
     */
    public static boolean isNight(String timestamp) {
        double[] times = parseTimeFromUTC(timestamp);
        // Beijing is UTC+8 with no daylight saving, so 8 is added to the UTC hour and the result
        // wraps past midnight. "T14:..." becomes 22 (night), and "T02:..." becomes 10 (day).
        times[0] += 8.0;
        if (times[0] >= 24.0) {
            times[0] -= 24.0;

        }
        // Only the hour field is tested and minutes are ignored. Hours 0 through 9 and from 20
        // upward count as night, so 09:59 Beijing time is night.
        if (times[0] >= 0.0 && times[0] <= 9.0) {
            return true;
        } else if (times[0] >= 20.0 && times[0] <= 24.0) {
            return true;
        }
        return false;
    }

    //比较两个UTC时间，服务器时间不晚于本地时间时返回true

    public static boolean isNeedUp(String server, String local) {
        // Strings lacking 'T' or 'Z' skip the comparison and fall through to true.
        if (server.contains("T") && server.contains("Z") && local.contains("T") && local.contains("Z")) {
            int[] serverTmes = parseDateFromUTC(server);
            double[] serverTimes = parseTimeFromUTC(server);
            int[] localTmes = parseDateFromUTC(local);
            double[] localTimes = parseTimeFromUTC(local);
            // Year, month and day are compared first, then hour, minute and second; the first
            // field that differs decides. A server day 5 against a local day 6 returns true at
            // once, and fully equal stamps return true.
            for (int i = 0; i < serverTmes.length; i++) {
                if (serverTmes[i] > localTmes[i]) {
                    return false;
                } else if (serverTmes[i] < localTmes[i]) {
                    return true;
                }
            }
            for (int i = 0; i < serverTimes.length; i++) {
                if (serverTimes[i] > localTimes[i]) {
                    return false;
                } else if (serverTimes[i] < localTimes[i]) {
                    return true;
                }
            }
        }
        return true;
    }

    private static int[] parseDateFromUTC(String time) {
        // The part before 'T' is split on '-' into year, month and day; fewer parts leave trailing
        // zeros.
        String[] dates = time.split("T")[0].split("-");
        int[] dateUTC = new int[3];
        for (int i = 0; i < dates.length; i++) {
            dateUTC[i] = Integer.parseInt(dates[i]);
        }
        return dateUTC;
    }

    private static double[] parseTimeFromUTC(String time) {
        // The text between 'T' and 'Z' is split on ':'. Parsing as doubles keeps fractional
        // seconds such as "15.5".
        String[] times = time.split("T")[1].split("Z")[0].split(":");
        double[] timeUTC = new double[3];
        for (int i = 0; i < times.length; i++) {
            timeUTC[i] = Double.parseDouble(times[i]);
        }
        return timeUTC;
    }


    /**
     * UTC时间转成指定时区的本地时间
     */
    public static String utc2Local(String utcTime, String gmt) {
        // The input is read as UTC wall time, then the second formatter renders the same instant
        // in the zone named by gmt, such as "GMT+8".
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat localFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }


    /**
     * UTC时间转成指定时区时间
     */
    public static String utc2ZoomTime(String utcTime, String gmt) {
        // It follows the same steps as utc2Local; localToUtc calls it with a zero offset.
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat localFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localFormater.setTimeZone(TimeZone.getTimeZone(gmt));
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }


    /**
     * 两个时间之间相隔几天几小时
     */
    private static String getTime(long start, long end) {
        String timeStr;
        // For example, t = 90,000,000 ms is 25 hours, giving day = 1, hour = 1 and "1天1小时前". Under
        // one day only whole hours show, so 59 minutes gives "0小时前".
        long t = end - start;
        if (t >= 86400 * 1000) {
            long day = t / (86400 * 1000);
            long hour = (t % (86400 * 1000)) / (3600 * 1000);
            timeStr = day + "天" + hour + "小时" + "前";
        } else {
            long hour = t / (3600 * 1000);
            timeStr = hour + "小时" + "前";
        }
        return timeStr;
    }


    /**
     * 将字符串转为时间戳
     */
    public static long getCalendarTimeStamp(String time) {
        // The string is parsed in the device default zone; a parse failure leaves the returned
        // value at 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timestamp = 0;
        try {
            Date date = sdf.parse(time);
            timestamp = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    private static int[] parseDateTFromUTC(String time) {
        // This is the space-separated counterpart of parseDateFromUTC, for "yyyy-MM-dd HH:mm:ss"
        // strings.
        String[] dates = time.split(" ")[0].split("-");
        int[] dateUTC = new int[3];
        for (int i = 0; i < dates.length; i++) {
            dateUTC[i] = Integer.parseInt(dates[i]);
        }
        return dateUTC;
    }

    private static double[] parseTimeTFromUTC(String time) {
        String timeStr = time.split(" ")[1];
        // A trailing 'Z' is optional here and is stripped only if present.
        if (timeStr.contains("Z")) {
            timeStr = timeStr.split("Z")[0];
        }
        String[] times = timeStr.split(":");
        double[] timeUTC = new double[3];
        for (int i = 0; i < times.length; i++) {
            timeUTC[i] = Double.parseDouble(times[i]);
        }
        return timeUTC;
    }


    public static String getRFC3339() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // TimeZone falls back to GMT for an unrecognised ID, so either way the output is GMT with
        // millisecond precision.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = sdf.format(new Date());

        return gmtTime;
    }

    public static String getRFC3339(String local) {
        // The date-only input is taken as midnight UTC, so the result always ends in
        // "T00:00:00.000Z".
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date localDate = null;
        try {
            localDate = utcFormater.parse(local);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = sdf.format(localDate);

        return gmtTime;
    }

    public static String getRFC3339(String local, String patter) {
        // Input in any caller-supplied pattern is read as UTC and re-rendered in the same GMT
        // form, so the wall-clock fields are kept.
        SimpleDateFormat utcFormater = new SimpleDateFormat(patter);
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date localDate = null;
        try {
            localDate = utcFormater.parse(local);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = sdf.format(localDate);

        return gmtTime;
    }

}
