package com.brivoro.cattle.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class V2UserInfoBean implements Serializable {
   public String id="";//ID  常⻅ID   ❎
   public String updated_at = "";//Timestamp "" auto   更新时间   ❎
   public String phone="";//Text   手机   ✅
   public String email="";//Text   邮箱   ✅
   public String role="";//Text   角色   ✅
   public String creator_id="";//ID   创建者ID   ✅
   public String company_id="";//ID   公司ID   ✅
   public String company_name="";//Text   公司名称   ✅
   public String address="";//Text 常⻅地址常⻅地址   ✅
   /**
    * Latitude and longitude start at 0.0, which cannot be told apart from a real zero coordinate.
    */
   public double latitude = 0;//纬度   谷歌经纬度   ✅
   public double longitude = 0;//经度   谷歌经纬度   ✅
	/**
	 * loves starts as an empty list, never null.
	 */
	public ArrayList<AddressLoveFenceBean> loves = new ArrayList<>();
    }
