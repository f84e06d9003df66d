/*
 * Holds fixed string constants: four group names, each paired with a nested class of keys, plus
 * setting names, the label lists offered for device settings, and a factory for the list of UTC
 * offset choices. Keys in each group share a prefix tied to the group: _1000_ for CAMEL_SHARED,
 * _2000_ for CAMEL_USER, _3000_ for CAMEL_SYSTEM and _4000_ for CAMEL_SETTING. A new key should
 * keep its group's prefix and take a suffix not already used. All members are static.
 */
package com.brivoro.cattle.utils.config;

import com.brivoro.cattle.entity.ZoomTimeBean;

import java.util.ArrayList;

public final class ShareConfig {

    /**
     * Group names run X01000A to X04000A, the middle digit matching the numeric prefix of keys in
     * the nested class of the same name.
     */
    public static final String CAMEL_SHARED="X01000A";
    public static final String CAMEL_USER="X02000A";
    public static final String CAMEL_SYSTEM="X03000A";
    public static final String CAMEL_SETTING="X04000A";

    public static final class CAMEL_SHARED_TB
    {
        /**
         * The values, not the field names, identify each key: renaming a field changes nothing,
         * but changing a value means lookups by it no longer match entries written under the old
         * value.
         */
        public static final String LOGINSTATUS="_1000_10000"; //保存登录状态
        public static final String TOKEN="_1000_10001"; //保存登录token
        public static final String USERNAME="_1000_10002"; //保存登录用户名
        public static final String PASSWORD="_1000_10003"; //保存登录密码
        public static final String DEBUG="_1000_10004"; //是否是调试模式
        public static final String ROLE="_1000_10005";
        public static final String ZOOM_TIPS="_1000_10006"; //是否提示设置中区
        public static final String ZOOM_VALUES="_1000_10007"; //存储时区Value
    }

    public static final class CAMEL_USER_TB
    {
        public static final String id="_2000_10001"; //保存用户id
        public static final String updated_at="_2000_10002";
        public static final String phone="_2000_10003"; //保存手机号码
        public static final String email="_2000_10004"; //保存邮箱
        public static final String creator_id="_2000_10006"; //保存上级id
        public static final String company_id="_2000_10007"; //保存公司id
        public static final String company_name="_2000_10008"; //保存公司名称
        public static final String address="_2000_10009"; //详细地址
        public static final String latitude="_2000_10010"; //纬度
        public static final String longitude="_2000_10011"; //经度
    }

    public static final class CAMEL_SYSTEM_TB
    {
        public static final String msg_receive="_3000_10001"; //消息接收
        public static final String voice_speek="_3000_10002"; //语音播报
        public static final String voice_shock="_3000_10003"; //声音震动
    }

    public static final class CAMEL_SETTING_TB
    {

        /**
         * MAPSETTING starts with the LANGUAGE value _4000_10000 but is longer; the two differ only
         * as whole strings, not by prefix.
         */
        public static final String MAPSETTING = "_4000_10000440";
        public static final String LANGUAGE = "_4000_10000"; //保存语言

        public static final String iSFirstLogin="_4000_10001"; //判断是否首次登陆
        public static final String GPRSMode="_4000_10002";
        public static final String EnviMode="_4000_10003";
        public static final String BehiviorMode="_4000_10004";
        public static final String GPRSFreq="_4000_10005"; //GPRS数据上传频率
        public static final String EnviFreq="_4000_10006";
        public static final String BehiviorFreq="_4000_10007";
        public static final String SettingSync="_4000_10008";
        public static final String DataSync="_4000_10009";
        /**
         * Suffixes are not in declaration order (ACT is 10012, GPRS 10011), so check every value
         * in the class before choosing a new one.
         */
        public static final String EnvVoltageThreshold="_4000_10010";
        public static final String ACTVoltageThreshold="_4000_10012";
        public static final String GPRSVoltageThreshold="_4000_10011";
        public static final String ActiveFirst="_4000_10020";

    }

    /**
     * Each name equals the name of an array field in SettingParameter, for example envTime matches
     * SettingParameter.envTime, and likewise for all six.
     */
    public static class SettingType{
        public static String envTime = "envTime";
        public static String actTime = "actTime";
        public static String gpsTime = "gpsTime";
        public static String envThreshold = "envThreshold";
        public static String actThreshold = "actThreshold";
        public static String gpsThreshold = "gpsThreshold";

    }

    /**
     * Each array lists display labels in ascending order, so an index picks a choice; for example,
     * envTime index 3 is "1 hour". Sizes: setMode 5, envTime 10, actTime 3, gpsTime 14, each
     * threshold list 3.
     */
    public static class SettingParameter{

        public static String[] setMode ={"实时模式","标准模式","省电模式","待机模式","自定义模式"};
        public static String[] envTime = {"5 min", "10 min", "30 min", "1 hour", "2 hours","3 hours","4 hours","8 hours","12 hours", "1 day"};
        public static String[] actTime = {"10 min", "30 min", "1 hour"};
        public static String[] gpsTime = {"5 min","10 min", "30 min", "1 hour", "2 hours", "4 hours", "8 hours", "12 hours", "1 day", "2 days", "5 days", "1 week","2 weeks", "1 month"};
        /**
         * Thresholds step by 0.05 V: 3.7 to 3.8 V for env and act, 3.8 to 3.9 V for gps.
         */
        public static String[] envThreshold = {"3.7 V", "3.75 V", "3.8 V"};
        public static String[] actThreshold = {"3.7 V", "3.75 V", "3.8 V"};
        public static String[] gpsThreshold = {"3.8 V", "3.85 V", "3.9 V"};

    }

    public static class ZoomTime
    {
        /**
         * Builds a new list on each call, so a caller may change its copy freely. It holds 39
         * entries ordered from UTC -12 to UTC +14, including half-hour and 45-minute offsets.
         */
        public static ArrayList<ZoomTimeBean> getZooms()
        {
            ArrayList<ZoomTimeBean> ZoomTimes =new ArrayList<ZoomTimeBean>();
            ZoomTimes.clear();

            // The first argument is the shown label, the second the offset in the GMT±h:mm form
            // that java.util.TimeZone.getTimeZone parses; for example, "GMT+5:45" is 5 hours 45
            // minutes ahead.
            ZoomTimes.add(new ZoomTimeBean("UTC -12（国际换日线）", "GMT-12:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -11（中途岛标准时间）", "GMT-11:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -10（夏威夷-阿留申标准时间）", "GMT-10:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -9:30（马克萨斯群岛标准时间）", "GMT-9:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC -9（阿拉斯加标准时间）", "GMT-9:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -8（太平洋标准时间）", "GMT-8:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -7（北美山区标准时间）", "GMT-7:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -6（北美中部标准时间）", "GMT-6:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -5（北美东部标准时间）", "GMT-5:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -4（大西洋标准时间）", "GMT-4:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -3:30（纽芬兰岛标准时间）", "GMT-3:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC -3（南美标准时间）", "GMT-3:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -2（巴西时间）", "GMT-2:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC -1（佛得角标准时间）", "GMT-1:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +0（格林威治标准时间/欧洲西部时区）", "GMT-0:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +1（佛得角标准时间 ）", "GMT+1:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +2（欧洲东部时区）", "GMT+2:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +3（莫斯科时区）", "GMT+3:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +3:30（伊朗标准时间）", "GMT+3:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +4（中东时区A）", "GMT+4:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +4:30（阿富汗标准时间）", "GMT+4:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +5（中东时区B）", "GMT+5:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +5:30（印度标准时间）", "GMT+5:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +5:45（尼泊尔标准时间）", "GMT+5:45"));
            ZoomTimes.add(new ZoomTimeBean("UTC +6（孟加拉标准时间）", "GMT+6:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +6:30（缅甸标准时间）", "GMT+6:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +7（中南半岛标准时间）", "GMT+7:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +8（东亚标准时间/中国标准时间(GMT)）", "GMT+8:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +8:30（朝鲜标准时间）", "GMT+8:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +9（远东标准时间）", "GMT+9:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +9:30（澳大利亚中部标准时间）", "GMT+9:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +10（澳大利亚东部标准时间）", "GMT+10:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +10:30（澳大利亚远东标准时间）", "GMT+10:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +11（努阿图标准时间）", "GMT+11:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +11:30（诺福克岛标准时间）", "GMT+11:30"));
            ZoomTimes.add(new ZoomTimeBean("UTC +12（太平洋标准时间B）", "GMT+12:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +12:45（查塔姆群岛标准时间）", "GMT+12:45"));
            ZoomTimes.add(new ZoomTimeBean("UTC +13（太平洋标准时间C）", "GMT+13:00"));
            ZoomTimes.add(new ZoomTimeBean("UTC +14（太平洋标准时间D）", "GMT+14:00"));
            return ZoomTimes;
        }
    }
}
