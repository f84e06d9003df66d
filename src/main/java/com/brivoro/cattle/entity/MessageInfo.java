package com.brivoro.cattle.entity;

import java.io.Serializable;

public class MessageInfo implements Serializable {
    /**
     * Every string starts as "", so an unread message has readed_at "" rather than null.
     */
    public String id = "";//常⻅ID    ❎
    public String dst = "";//ID 公司ID    ✅
    public String biological_id = "";//ID  个体ID
    public String device_id = "";//ID  设备ID
    public String target = "";//ID 个体ID   ❎
    public String target_str = "";//: "群组名" Text 追踪显示   ✅
    public String msg = "";//: "群组名称改变" Text 消息   ❎
    public String src = "";//: "admin" ID 用户ID   ❎
    public String src_name = "";//: "demo" Text 用户UID   ❎
    /**
     * msg_type, type and level all start at 0.
     */
    public int msg_type = 0;//: 0, N 消息类别   ❎
    public int type = 0;//: 0, N 发送方式,暂直接输出0   ❎
    public int level = 0;//: 0, N 消息等级,暂直接输出0   ❎
    public String timestamp = "";//Timestamp "" 来⾃行为数据　❎✅
    public String readed_at = "";//Timestamp "" 已读时间
}
