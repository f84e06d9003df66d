package com.brivoro.cattle.entity;

import java.io.Serializable;

/**
 * No field has an initializer, so strings are null and device_count is 0 until parsed;
 * V2UserInfoBean starts its strings as "".
 */
public class UserBean implements Serializable {
	public String id;//ID  常⻅ID   ❎
	public int device_count;//N  设备数   ✅
	public String creator_id; //ID   创建者ID   ✅
	public String company_id;//ID   公司ID   ✅
	public String company_name;//Text   公司名称   ✅
	public String address;//Text   代表公司地址   ✅
	public String username;//Text   用户名   ✅
	public String phone;//Text   手机   ✅
	public String email;//Text   邮箱   ✅
	public String role;//: "superadmin" Text   角色   ✅
	public String updated_at;//Timestamp  "" auto   更新时间   ❎
}
