/*
 * Serializable full view of one tracker and its animal: hardware and firmware info, last position,
 * daily and total record counts, fence, room and owner links, survival and activity state and the
 * animal's profile. Two beans are equal exactly when their id strings are equal, so list and hash
 * lookups treat them as one device whatever the other fields hold.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceBean implements Serializable {
    public String id = "";
    public String updated_at = "";
    public String timestamp = "";
    public String uuid = "";
    /**
     * Numeric fields that start at -1 mark readings not yet filled in, while counters such as
     * total_area and the body measurements start at 0.
     */
    public int device_type = -1;
    public int hardware_version = -1;
    public int firmware_version = -1;
    public String company_id = "";
    public String company_name = "";
    public String location_timestamp = "";
    public int mark = -1;//标识码
    public double battery_voltage = -1;//终端待机电压
    public double temperature = -1;//温度
    public int point_location = -1;//点位信号
    public double longitude = -1;//经度
    public double latitude = -1;//纬度
    public int today_gps = -1;//今日GPS数目
    public int today_beh = -1;//今日行为数目
    public int today_beh2 = -1;//今日行为2数目
    public int total_gps = -1;//GPS总数目
    public int total_behavior = -1;//行为总数目
    public int total_behavior2 = -1;//行为2总数目
    public int total_area = 0;//围栏
    public String room_id = "";//电子牧场ID
    public String room_name = "";//电子牧场名字
    public String owner_id = "";//所有者id
    public String owner_name = "";//所有者用户名
    public int survive = -1;//0 其他 1 存活 2 死亡
    public int activity = -1;//活动 0-100
    public int motion = -1;//N动作
    public int signal_strength = -1;//信号等级
    public String nickname = "";//昵称
    public String biological_id = "";//个体ID
    public String biological_type = "";
    public String birth_date = "";//生日
    public int gender = 0;//性别 0 雌，1雄
    public int weight = 0;//体重
    public int height = 0;//身高
    public int bust = 0;//胸围
    public int cannon = 0;//管围
    public String coat_color = "";//毛色
    public String description = "";//描述信息
    /**
     * Starts empty, unlike BioBean, where images starts null.
     */
    public ArrayList<String> images = new ArrayList<>();//图片
    public int behavior = 0;
    public int species = 0;//品种

    // 同一设备(id相同)视为同一条，列表去重(contains)依此判断
    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses; two beans with id "A" but different nicknames
        // compare equal.
        return o instanceof DeviceBean && id.equals(((DeviceBean) o).id);
    }

    @Override
    public int hashCode() {
        // Uses only id, matching equals, so equal beans share a hash; changing id after a bean is
        // placed in a HashSet or HashMap makes it unreachable by lookup.
        return id.hashCode();
    }
}
