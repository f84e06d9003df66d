/*
 * Static helpers that format distances, areas and numbers. They split path, position and envelope
 * strings, convert interval text to seconds and back, and map device and animal readings to labels
 * or drawable ids. Most methods only work on their arguments. The state helpers ask
 * DateUtils.isNight about a timestamp, and the resource helpers turn built names into ids through
 * Resources.getIdentifier, which gives 0 for an unknown name. Meter and Kilometer are public and
 * not final, so changing them changes every result of formatScaleUnit.
 */
package com.brivoro.cattle.utils;

import android.content.Context;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;

import java.text.DecimalFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static String Meter="m";
    public static String Kilometer="km";


    /**
     * The pattern uses DecimalFormat syntax and a new formatter is built on each call; "0.0"
     * formats 3.14159 as "3.1".
     */
    public static DecimalFormat strFormate(String dStr) {
        DecimalFormat dFormat = new DecimalFormat(dStr);
        return dFormat;
    }

    public static String doubleFormateStr(DecimalFormat dFormat, double dbl) {
        String str = dFormat.format(dbl);
        return str;
    }

    public static String doubleFormateStr(String flag, double dbl) {
        String castFloat = doubleFormateStr(strFormate(flag), dbl);
        return castFloat;
    }

    public static double str2double(String str) {
        double d = Double.parseDouble(str);
        return d;
    }

    public static String formatScaleUnit(double scale) {
        // Rounds to whole metres and then branches on the length of that text. 850.4 gives "850"
        // and "约850m", while 1234 has four characters and gives "约1.2km". 999.6 rounds to "1000"
        // and so takes the kilometre branch as "约1.0km".
        String scaleStr=doubleFormateStr("0", scale);
        String unit="约";
        if (scaleStr.length()<4) {
            unit=unit+scaleStr+Meter;
        } else {
            double c = scale / 1000;
            String kiloScale=doubleFormateStr("0.0", c);
            unit=unit+kiloScale+Kilometer;
        }
        return unit;
    }


    public static String createNewPosition(double latitude, double longitude) {
        // Joins the two values with "|" so formatNewPosition can split them back; 30.5 and 120.25
        // give "30.5|120.25".
        String newPosition = String.valueOf(latitude) + "|" + String.valueOf(longitude);
        return newPosition;
    }

    public static String[] formatNewPosition(String newPosition) {
        // The "|" is escaped because String.split takes a regular expression.
        String[] latlon = newPosition.split("\\|");
        return latlon;
    }


    public static String[] formatNewEnvelope(String envelope) {
        String[] extents = envelope.split("&");
        return extents;
    }

    public static double[] formatGetEnvelope(String envelope) {
        // Each "&"-separated part is parsed as a double, so "1.5&2&3.25" gives {1.5, 2.0, 3.25}; a
        // non-numeric part throws NumberFormatException.
        String[] extents = formatNewEnvelope(envelope);
        int count = extents.length;
        double[] ds = new double[count];
        for (int i = 0; i < count; i++) {
            double d = StringUtils.str2double(extents[i]);
            ds[i] = d;
        }
        return ds;
    }


    public static String dbl2Str(double dbl) {
        String str = String.valueOf(dbl);
        return str;
    }

    public static String int2Str(int i) {
        return String.valueOf(i);
    }

    public static int str2Int(String i) {
        return Integer.parseInt(i);
    }

    /**
     * 如果str为null或者为零长度，则返回false，否则返回true
     *
     * @param str 检测的字符串
     * @return boolean 是否不为空
     */
    public static boolean isNotEmpty(String str) {
        if (str == null || str.length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isEmpty(String str){
        // Returns the opposite of isNotEmpty for every input: true for null or zero length.
        if(str==null||str.length()<=0||str==""){
            return true;
        }else {
            return false;
        }
    }

    public static boolean isNotEmptys(String[] strs) {
        // Stops at the first null or empty element; an empty array returns true and a null array
        // throws.
        for (int i = 0; i < strs.length;i++) {
            if (!isNotEmpty(strs[i])) {
                return false;
            }
        }
        return true;
    }



    public static String getFullName(String path) {
        // Keeps the dot, so "a/pic.jpg" gives ".jpg"; a path with no dot throws, because
        // lastIndexOf returns -1.
        String fullName = path.substring(path.lastIndexOf("."));
        return fullName;
    }

    public static String getFileType(String path) {
        // Drops the dot, so "a/pic.jpg" gives "jpg"; with no dot the start index is 0 and the
        // whole path comes back.
        String type = path.substring(path.lastIndexOf(".") + 1, path.length());
        return type;
    }

    public static String getPicName(String path) {
        // Text after the last "/", or the whole path when it has none.
        String type = path.substring(path.lastIndexOf("/") + 1, path.length());
        return type;
    }

    public static String getNameType(String path) {
        // Everything before the last dot; throws when the path has no dot.
        String type = path.substring(0, path.lastIndexOf("."));
        return type;
    }

    /**
     * 根据给出的分隔符进行字符分割
     *
     * @param msg 要分隔的字段
     * @param spt 分隔符
     * @return String[] 返回分割后的数组
     */
    public static String[] Split(String msg, String spt) {
        // spt is a regular expression, so callers must escape separators such as "|" or ".".
        String[] strs = msg.split(spt);
        return strs;
    }

    public static String escape(String oldStr) {
        // Each backslash becomes two forward slashes: "a\b" gives "a//b".
        String newStr = oldStr.replace("\\", "//");
        return newStr;
    }


    public static boolean isEvent(int position) {
        // Negative odd positions give -1 here and so also count as odd.
        int i = position % 2;
        return i == 0;
    }

    public static String returnMarkerNum(int position) {
        String marker="b_poi_";
        String hl="_hl";
        // Uses the last decimal digit and adds "_hl" only for even positions: 12 gives
        // "b_poi_2_hl" and 13 gives "b_poi_3".
        String index = String.valueOf(position % 10);
        if (!isEvent(position)) hl="";
        String img = marker + index+ hl;
        return img.trim();
    }

    public static int overflowIndex(int position, int seed) {
        int overflow = position % seed;
        return overflow;
    }

    public static String getListViewDrawable(int position) {
        String header = "act_item_selector";
        // Cycles through five names: position 7 gives 7 % 5 = 2, so "act_item_selector2".
        String index = String.valueOf(overflowIndex(position, 5));
        String drawable = header + index;
        return drawable.trim();
    }

    public static String getGUID() {
        UUID uuid = java.util.UUID.randomUUID();
        return uuid.toString();
    }


    /**
     * 获取资源文件中的字符串
     *
     * @param context 当前上下文
     * @param id      资源id
     * @return 字符串
     */
    public static String getResourceString(Context context, int id) {
        String str = context.getResources().getString(id);
        return str;
    }

    /**
     * 获取路径中最后一个"/"之后的文件名
     *
     * @param action 路径
     */
    public static String getFileName(String action) {
        String newFileName = action.substring((action.lastIndexOf("/") + 1));
        return newFileName;
    }
    /**
     * 获取路径中最后一个"/"及之前的部分
     *
     * @param action 路径
     */
    public static String getAddressName(String action) {
        String newFileName = action.substring(0,(action.lastIndexOf("/")+1));
        return newFileName;
    }

    /**
     * 在文件名与扩展名之间插入"_"，得到高清图片路径
     */
    public static String getHighQualityImg(String path) {
        String h=StringUtils.getAddressName(path);
        String fullName=StringUtils.getFileName(path);
        String type=StringUtils.getFullName(fullName);
        String name=StringUtils.getNameType(fullName);
        return h+name+"_"+type;
    }

    public static String simpleCode(String code) {
        for (int i = 0; i < 10; i++) {
            String n = i + "";
            String newChar = "a";
            switch (i) {
                case 1:
                    newChar = "a";
                    break;
                case 2:
                    newChar = "b";
                    break;
                case 3:
                    newChar = "3";
                    break;
                case 4:
                    newChar = "d";
                    break;
                case 5:
                    newChar = "e";
                    break;
                case 6:
                    newChar = "6";
                    break;
                case 7:
                    newChar = "G";
                    break;
                case 8:
                    newChar = "H";
                    break;
                case 9:
                    newChar = "i";
                    break;
                case 0:
                    newChar = "0";
                    break;
            }
            // contentEquals compares the whole text, so a code changes only when it is exactly one
            // digit. "7" becomes "G" and "3" stays "3", while "17" comes back unchanged.
            if (code.contentEquals(n)) {
                code = code.replace(n, newChar);
                code = code.trim();
            }
        }
        return code;
    }

    public static String handleInterval(String data) {
        // Spaces become "&" before the split, so "2 hours" gives ["2","hours"] and "7200", with a
        // month counted as 31 days. An unknown unit such as "sec" leaves the number as is, and
        // text with no space throws on results[1].
        String[] results = data.replace(" ", "&").split("&");
        int d = Integer.parseInt(results[0]);
        String s = results[1];
        switch (s) {
            case "min":
                d = d * 60;
                break;
            case "hour":
                d = d * 60 * 60;
                break;
            case "hours":
                d = d * 60 * 60;
                break;
            case "day":
                d = d * 60 * 60 * 24;
                break;
            case "days":
                d = d * 60 * 60 * 24;
                break;
            case "week":
                d = d * 60 * 60 * 24 * 7;
                break;
            case "weeks":
                d = d * 60 * 60 * 24 * 7;
                break;
            case "month":
                d = d * 60 * 60 * 24 * 31;
                break;
        }
        return "" + d;
    }

    public static String getDeviceTypeName(int deviceType , int hardware_version) {
        String name="未知";
        // Type 1 splits on hardware_version 1 versus any other value; types other than 1, 2 and 3
        // keep the "未知" default.
        switch (deviceType) {
            case 1:
                if (hardware_version==1) {
                    name="项环I";
                } else {
                    name="项环II";
                }
                break;
            case 2:
                name="背包";
                break;
            case 3:
                name="项环3G";
                break;
        }
        return name;
    }

    public static String hour2Day(int hour) {
        String day;
        if (hour < 24) {
            day= hour + "小时";
        } else {
            // Integer division keeps whole days only: 50 gives "2天" and the leftover 2 hours are
            // dropped.
            day=hour/24+"天";
        }
        return day;
    }


    public static String getPhoneNum(String phone) {
        // Masks characters 3 to 6 only for 11-character input, so "12345678901" gives
        // "123****8901"; other lengths come back unchanged.
        if (phone.length()==11) {
            return phone.substring(0,3)+"****"+phone.substring(7,11);
        }
        return phone;
    }

    public static int parseTime(String time) {
        int realTime=0;
        // Expects a number, one separator character, then the unit. "30 min" cuts at indexOf("m")
        // - 1 = 2, giving "30" and 1800. Each matching check overwrites realTime, and text with no
        // known unit returns 0.
        if (time.contains("min")) {
            String t=time.substring(0,time.indexOf("m")-1);
            realTime= Integer.parseInt(t)*60;
        }
        if (time.contains("hour")) {
            String t=time.substring(0,time.indexOf("h")-1);
            realTime= Integer.parseInt(t)*60*60;
        }
        if (time.contains("day")) {
            String t=time.substring(0,time.indexOf("d")-1);
            realTime= Integer.parseInt(t)*60*60*24;
        }
        if (time.contains("week")) {
            String t=time.substring(0,time.indexOf("w")-1);
            realTime= Integer.parseInt(t)*60*60*24*7;
        }
        if (time.contains("month")) {
            String t=time.substring(0,time.indexOf("m")-1);
            realTime=Integer.parseInt(t)*60*60*24*31;
        }
        return realTime;
    }

    /**
     * fetch the v number as double
     */
    public static double parseV(String v) {
        // Cuts one character before the first "V", so "3.7 V" gives 3.7; a missing "V" makes the
        // end index negative and throws.
        return Double.parseDouble(v.substring(0,v.indexOf("V")-1));
    }

    public static String viewTime(int time) {
        String viewTime="";
        // The range tests are strict, so exact boundaries fall through to the "1 hour", "1 day",
        // "1 week" and "1 month" checks below; 7200 gives "2 hours". 60 or less, and anything
        // above 31 days except exactly 31 days, give "".
        if (60<time&&time<(60*60)) {
            viewTime=time/60+" min";
        }
        if ((60*60)<time&&time<(60*60*24)) {
            viewTime=time/60/60+" hours";
        }
        if ((60*60*24)<time&&time<(60*60*24*7)) {
            viewTime=time/60/60/24+" days";
        }
        if ((60*60*24*7)<time&&time<(60*60*24*31)) {
            viewTime=time/60/60/24/7+" weeks";
        }
        if ((60*60)==time) {
            viewTime="1 hour";
        }
        if ((60*60*24)==time) {
            viewTime="1 day";
        }
        if ((60*60*24*7)==time) {
            viewTime="1 week";
        }
        if ((60*60*24*31)==time) {
            viewTime="1 month";
        }
        return viewTime;
    }


    public static int getMaxValue(int[] arr) {
        // Assumes a non-empty array; arr[0] throws otherwise.
        int max = arr[0];
        for (int i=1;i<arr.length;i++) {
            if (arr[i]>max) {
                max=arr[i];
            }
        }
        return max;
    }

    public static int getMinValue(int[] arr) {
        int min = arr[0];
        for (int i=0;i<arr.length;i++) {
            if (arr[i]<min) {
                min=arr[i];
            }
        }
        return min;
    }

    public static int getMinIndex(int[] arr) {
        int min = arr[0];
        int index=0;
        for (int i=0;i<arr.length;i++) {
            // The strict "<" keeps the first index on ties, so {4,1,1} gives 1.
            if (arr[i]<min) {
                min=arr[i];
                index=i;
            }
        }
        return index;
    }

    /**
     * 有效的 tag alias 格式
     */
    public static boolean isValidTagAndAlias(String str) {
        // Matches the whole string against CJK U+4E00 to U+9FA5, digits, ASCII letters and
        // _!@#$&*+=.|. The "+" rejects an empty string, and any space fails.
        String regex = "^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 获取动物的状态图片角标
     */
    public static String getAnimalStateIndex(double battery_voltage,String update_at) {
        int battery_int = 0;
        int sleep_int = 0;
        int exception_int = 0;
        // Voltage bands: up to 3.8 gives 0, above 3.8 and below 3.85 gives 1, 3.85 or more gives
        // 2. exception_int is never changed here, so 3.82 with a night update gives "1_1_0".
        if (battery_voltage<=3.8) {
            battery_int = 0;
        }
        if ((battery_voltage > 3.8)&&(battery_voltage< 3.85))  {
            battery_int = 1;
        }
        if (battery_voltage >= 3.85) {
            battery_int = 2;
        }
        String s;
        // An empty timestamp skips the night check, so the middle part stays 0; a null one throws.
        if (!update_at.isEmpty()) {
            if (DateUtils.isNight(update_at)) {
                sleep_int = 1;
            }
            s=battery_int + "_" + sleep_int + "_" + exception_int;
        } else {
            s=battery_int + "_" + sleep_int + "_" + 0;
        }
        return s;
    }
    public static String getAnimalRealState(double battery_voltage,String timestamp,int total_expend) {
        String tips = CamelApp.mInstance.getResources().getString(R.string.default_value);
        if (!timestamp.isEmpty()) {
            // Sleep needs consumption below 5,000,000 and a night timestamp. The two later checks
            // then override it, so 0 gives "静止" even at night. An empty timestamp keeps the
            // default_value string.
            if (total_expend < 5 * Math.pow(10, 6) && DateUtils.isNight(timestamp)) {
                tips = "睡眠";
            }
            if (total_expend==0) {tips="静止";}
            if (total_expend==-1) {tips="低强度";}
        }
        return tips;
    }
    public static String getAnimalStateTips(String updated_at, int survive) {
        String s="正常";
        if (survive == 3) {
            s="低强度运动";
        }
        if (survive == 4) {
            if (DateUtils.isNight(updated_at)) {
                s="睡眠";
            } else {
                s="静止";
            }
        }
        return s;
    }

    public static int getAnimalStateResource(Context context, double battery_voltage, String update_at) {
        String imageName = getAnimalStateIndex(battery_voltage, update_at);
        // Builds names such as "icon_battery_1_1_0"; getIdentifier returns 0 when no such drawable
        // exists.
        String name = "icon_battery_" + imageName;
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resId;
    }

    public static int getAdapterStateResource(Context context, String imageName) {
        String name = imageName;
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resId;
    }

    public static int getAdapterStateResource(Context context, String timestamp, int total_expend) {
        if (!timestamp.isEmpty()) {
            // Unlike getAnimalRealState, the sleep test returns first, so total_expend 0 or -1 at
            // night gives the sleep icon, not the error icon. An empty timestamp gives the error
            // icon.
            if (total_expend < 5 * Math.pow(10, 6) && DateUtils.isNight(timestamp)) {
                    return getAdapterStateResource(context,"icon_device_blue_sleep");
            }
            if (total_expend==0) {
                return getAdapterStateResource(context,"icon_device_red_error");
            }
            if (total_expend==-1) {
                return getAdapterStateResource(context,"icon_device_red_error");
            }
        } else {
            return getAdapterStateResource(context,"icon_device_red_error");
        }
        return getAdapterStateResource(context,"icon_device_green_normal");
    }

    public static String getAdapterStateText(Context context, String timestamp, int total_expend) {
        // Uses the same order as getAdapterStateResource, so each text pairs with one icon: sleep,
        // error or normal.
        if (!timestamp.isEmpty()) {
            if (total_expend < 5 * Math.pow(10, 6) && DateUtils.isNight(timestamp)) {
                return "睡眠";
            }
            if (total_expend==0) {
                return "异常";
            }
            if (total_expend==-1) {
                return "异常";
            }
        } else {
            return "异常";
        }
        return "正常";
    }

    public static String getAdapterDeviceState(int survive) {
        String s="正常";
        if (survive == 4) {
            // Judges night from the value of DateUtils.getUTCTime at call time, not from a
            // reading's timestamp.
            String timestamp = DateUtils.getUTCTime();
            if (DateUtils.isNight(timestamp)) {
                s = "睡眠";
            } else {
                s = "静止";
            }
        }  else if (survive == 3) {
            s = "低强度";
        } else {
            s = "正常";
        }
        return s;
    }

    /**
     * 获取名称的后两位
     */
    public static String getNameTips(String name) {
        // An empty name gives the default_value string and null throws; "abcde" gives "de", and
        // one- or two-character names come back whole.
        if (name.isEmpty()) {
            return CamelApp.mInstance.getResources().getString(R.string.default_value);
        } else {
            if (name.length()>2) {
                return name.substring(name.length()-2,name.length());
            }
            return name;
        }
    }

    public static String getCattleSpecies(int species) {
        String tips="";
        // Only codes 100 to 105 and 0 have labels; any other code gives "".
        switch (species) {
            case 100:
                tips="牛";
                break;
            case 101:
                tips="羊";
                break;
            case 102:
                tips="猪";
                break;
            case 103:
                tips="马";
                break;
            case 104:
                tips="骆驼";
                break;
            case 105:
                tips="驴";
                break;
            case 0:
                tips="其他";
                break;
        }
        return tips;
    }


    public static float getMaxFloat(float[] values) {
        // Requires a non-empty array, since values[0] is read first.
        float max=values[0];
        float min=max;
        for(int index=0;index<values.length;index++){
            if(values[index]>max){max=values[index];}
            if(values[index]<min){min=values[index];}
        }
        return max;
    }

    /**
     * 根据当前的设备半径，获取区域格式化
     */
    public static String getArea(int radius){
        // Radius 100 gives about 31415.93 and so "31415.927m²".
        double area=Math.PI*radius*radius;
        return getAreaStr(area);
    }

    public static String getAreaStr(double area) {
        String areaStr;
        // Above 1,000,000 m² the value is shown in km², so 2,500,000 gives "2.500km²". "#.000"
        // always prints three decimals and may drop a leading zero, so 0.5 gives ".500m²".
        if(area>1000000){
            float f=(float) area/1000/1000;
            DecimalFormat df = new DecimalFormat("#.000");
            areaStr=df.format(f);
            areaStr=areaStr+"km²";
        }else{
            DecimalFormat df = new DecimalFormat("#.000");
            areaStr=df.format(area)+"m²";
        }
        return areaStr;
    }

    public static String getAreaStr(float area) {
        String areaStr;
        // float overload with the same threshold and patterns as the double version.
        if(area>1000000){
            float f=(float) area/1000/1000;
            DecimalFormat df = new DecimalFormat("#.000");
            areaStr=df.format(f);
            areaStr=areaStr+"km²";
        }else{
            DecimalFormat df = new DecimalFormat("#.000");
            areaStr=df.format(area)+"m²";
        }
        return areaStr;
    }

    /**
     * 数值的格式化，大于等于1000时以 k 为单位显示，
     * 否则取整显示
     * @param value  格式化的值
     */
    public static String getYAxisValueFormat(float value) {
        int index;
        String s = "";
        try {
            if (value >= 1000) {
                // Exact multiples of 1000 print as whole thousands: 2000 gives "2k".
                if (value % 1000 == 0) {
                    index = new Float(value / 1000).intValue();
                    return s = index + "k";
                } else {
                    // Other values round to one decimal, so 1500 gives "1.5k"; 1999.99 gives
                    // "2.0", and its ".0" is removed below to make "2k".
                    DecimalFormat df = new DecimalFormat("#.0");
                    String text = df.format(value / 1000);
                    if (text.contains(".")) {
                        String[] msg = text.split("[.]");
                        if (msg.length == 2) {
                            if (msg[1].equals("0")) {
                                return msg[0] + "k";
                            }
                        }
                    }
                    return s = text + "k";
                }
            } else {
                // Truncates the fraction, so 999.9 gives "999".
                index = new Float(value).intValue();
                s = index + "";
            }
        } catch (Exception e) {

        }
        // Still "" if an exception was caught.
        return s;
    }

}
