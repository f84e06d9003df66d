/*
 * Formats either the current moment or whole-second Unix timestamps as fixed-pattern strings, and
 * parses strings back into Date objects or epoch milliseconds, all in the default time zone and
 * locale. Some methods assign a new formatter to the shared static field before each use, while
 * others build a local one. Each timestamp method multiplies its int seconds by 1000 as a long
 * before formatting. The two hour-label methods fall back to a month-day label at midnight, and
 * isTwoDay compares only day-of-month numbers.
 */
package com.brivoro.cattle.utils;

import com.brivoro.cattle.app.CamelApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date time utils
 */
public class DateTimeUtils {

    /**
     * Shared formatter slot; each method that uses it assigns a fresh instance with its own
     * pattern first, so no call depends on the pattern a previous call left behind.
     */
    private static SimpleDateFormat simpleDateFormat;

    /**
     * Returns a four-digit year, then two-digit month and day, joined by hyphens, with no time
     * part.
     */
    public static String getCurrentYearMonthDate() {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(new Date());
        return date;
    }


    /**
     * Date followed by a 24-hour clock time with seconds.
     */
    public static String getCurrentDate() {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    /**
     * for chinese
     */

    public static String getCurrentDatechZn() {
        // The quoted characters are literal text placed after the year, month and day numbers, not
        // pattern letters.
        simpleDateFormat = new SimpleDateFormat("yyyy'年'MM'月'dd'日'");
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    /**
     * Hours and minutes on a 24-hour clock, with no seconds.
     */
    public static String getCurrenTime() {
        simpleDateFormat = new SimpleDateFormat("HH:mm");
        String date = simpleDateFormat.format(new Date());
        return date;
    }


    public static String getCurrentDetailTime() {
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    /**
     * Uses the same pattern as getCurrentYearMonthDate, so despite the name the result has no time
     * part.
     */
    public static String getCurrentDateTime() {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    /**
     * Read from a Calendar in the default zone and locale.
     */
    public static int getCurrentYear() {
        int year_now = Calendar.getInstance().get(Calendar.YEAR);
        return year_now;
    }

    public static String getListTime(){
        // Uses the application instance held in CamelApp.mInstance as the Context; the flags ask
        // for an abbreviated date and time, whose wording follows the device locale.
        String label = android.text.format.DateUtils.formatDateTime(CamelApp.mInstance,System.currentTimeMillis(),
                android.text.format.DateUtils.FORMAT_SHOW_TIME|android.text.format.DateUtils.FORMAT_SHOW_DATE|android.text.format.DateUtils.FORMAT_ABBREV_ALL);
        return label;
    }
    /***
     *  parse a date string to epoch milliseconds
     */

    public static long getStringToDate(String dateString, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        // Starts as "now", so a string that fails to parse makes this return the current time in
        // milliseconds, after printing the stack trace, instead of throwing.
        Date date = new Date();
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }


    public static String getTimeStampToTimeDayYear(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        // Casting to long before multiplying matters: in int arithmetic, any timestamp above
        // 2,147,483 seconds would overflow when multiplied by 1000.
        Long time = (long) timestamp * 1000;
        // The round trip through String and Long.parseLong yields the same long value that time
        // already holds.
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }


    public static String getTimeStampToLocal(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }


    /**
     * Like getTimeStampToLocal but with the date part only.
     */
    public static String getTimeStampToDay2(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }


    public static String getTimeStampToMonthDay(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }

    /**
     * Month and day with literal characters after each, then a 24-hour time.
     */
    public static String getTimeStampToMonthDayTime(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }


    public static String getTimeStampToDay(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }


    /**
     * An exact midnight minute ("00:00") is replaced by the month-day label from
     * getTimeStampToDay; any other time keeps its hours and minutes.
     */
    public static String getTimeStampToHour(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        if (sd.equals("00:00")) {
            sd = getTimeStampToDay(timestamp);
        }
        return sd;
    }

    public static String getTimeStampToHour2(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Long time = (long) timestamp * 1000;
        // Keeps only the hour digits. Any time from 00:00 to 00:59 becomes the month-day label,
        // and any other time is rounded down to the hour, so 14:37 yields "14:00".
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time)))).split(":")[0];
        if (sd.equals("00")) {
            sd = getTimeStampToDay(timestamp);
        } else {
            sd = sd + ":00";
        }

        return sd;
    }

    /**
     * Plain HH:mm, without the midnight substitution the other hour methods make.
     */
    public static String getTimeStampToHour3(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        return sd;
    }

    public static int getTimeStampToDayOffset(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        Long time = (long) timestamp * 1000;
        String sd = sdf.format(new Date(Long.parseLong(String.valueOf(time))));
        // Day of month in the range 1 to 31.
        return Integer.parseInt(sd);
    }


    /**
     * True only when last's day-of-month number is at least one greater than first's; months and
     * years are ignored. For example, the 31st followed by the 1st gives off = -30, so the result
     * is false.
     */
    public static boolean isTwoDay(int first, int last) {
        boolean result = true;
        try {
            int first_ = getTimeStampToDayOffset(first);
            int last_ = getTimeStampToDayOffset(last);
            int off = last_ - first_;
            if (off >= 1) {
                return result;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure while formatting or parsing gives false.
            return false;
        }
    }


    public static Date stringToDate(String source, String pattern) {
        // Reassigns the shared formatter. A string that fails to parse is swallowed silently, and
        // the method returns null.
        simpleDateFormat = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = simpleDateFormat.parse(source);
        } catch (Exception e) {
        }
        return date;
    }


    /**
     * Date-only pattern; returns null when the text does not parse.
     */
    public static Date getDateByPattern(String patternTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(patternTime);
        } catch (Exception ex) {

        }
        return date;
    }

    /**
     * Date and seconds-precision time; returns null when the text does not parse.
     */
    public static Date getDateByPattern2(String patternTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(patternTime);
        } catch (Exception ex) {

        }
        return date;
    }
}
