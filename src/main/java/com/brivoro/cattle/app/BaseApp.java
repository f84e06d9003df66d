/*
 * Extends Application with helpers that keep login, role, debug, timezone and alert settings as
 * typed values in named preference tables, building a fresh MySP for each access. Some getters
 * save their default on first read. Logout clears the stored session and then unregisters push
 * tags and alias. Push requests are translated by onTagAliasAction and reached through the static
 * CamelApp.mInstance, so CamelApp.onCreate must have run first.
 */
package com.brivoro.cattle.app;

import android.app.Application;
import android.app.Notification;
import android.os.Handler;
import android.text.TextUtils;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.MySP;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.push.TagAliasOperatorHelper;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseApp extends Application {
	public static final String TOKEN = "token";
	public static final String PHONENUM = "+8600000000000";
	public String defaultZoomTips="UTC +8（东亚标准时间/中国标准时间(GMT)）";
	public String defaultZoomValues="GMT+8:00";
	public String callNumber="12349";

	/**
	 * Falls back to the "token" constant when nothing is saved; exitCache overwrites this key with
	 * an empty string instead of removing it.
	 */
	public String token() {
		return (String) getSP("X01000A","_1000_10001",TOKEN);
	}

	public void setToken(String token) {

		saveSP("X01000A","_1000_10001",token);

	}

	/**
	 * 判断角色
	 *
	 * @return
	 */
	public boolean roleIsUser() {

		// Anything except exactly "admin" counts as a user, and a missing key defaults to "user",
		// so a fresh install or a logged-out session returns true.
		return !((String) getSP("X01000A","_1000_10005","user")).equals("admin");
	}

	public boolean isDebug() {

		String table="X01000A";
		String key="_1000_10004";

		boolean Debug=false;
		// The key check makes a never-saved flag read as false; a saved value must be a Boolean
		// for the cast to succeed.
		if(hasKey(table,key))
			Debug=(boolean) getSP(table,key,false);
		return Debug;

	}

	public void setDebug(boolean debug) {

		String table="X01000A";
		String key="_1000_10004";
		saveSP(table,key,debug);
	}

	/**
	 * 存储sharedPrefer
	 *
	 * @param key
	 * @param values
	 */
	public void saveSP(String tanble,String key, Object values) {
		MySP mySP=new MySP(BaseApp.this,tanble);
		mySP.put(key,values);
	}

	/**
	 * 获取sharedPrefer
	 *
	 * @param key
	 * @param values
	 */
	public Object getSP(String tanble,String key, Object values) {
		MySP mySP=new MySP(BaseApp.this,tanble);
		return  mySP.get(key,values);
	}

	/**
	 * 判断key是否存在
	 * @param tanble
	 * @param key
	 * @return
	 */
	public boolean hasKey(String tanble,String key) {
		MySP mySP=new MySP(BaseApp.this,tanble);
		return  mySP.hasKey(key);
	}

	public void exitCache() {
		// Resets the in-memory login state, then overwrites the saved session entries, token
		// included, with false or empty strings rather than deleting them.
		AppConstant.isLogined = false;
		AppConstant.username = "";
		saveSP("X01000A","_1000_10000",false);
		saveSP("X01000A","_1000_10002","");
		saveSP("X01000A","_1000_10003","");
		saveSP("X01000A","_1000_10001","");
		setRole("user");

		clearSetPush();
	}

	public void setRole(String role) {

		String tanble="X01000A";
		String key="_1000_10005";
		saveSP(tanble,key,role);
	}
	/**
	 * 获取当前最新版本apk下载地址
	 *
	 * @return
	 */
	public String getApkDown() {
		String apk = getResources().getString(R.string.apk_down);
		return apk;
	}

	/**
	 *初始化时区参数
	 */
	public void ckeckZoom(){
		String table="X01000A";
		String key="_1000_10006";
		// Only the tips key is checked: if it exists the values key is left as is, and if it is
		// missing both are seeded with the GMT+8 defaults.
		if (!hasKey(table,key)){
			setZoomTips(defaultZoomTips);
			setZoomValues(defaultZoomValues);
		}
	}

	public String getZoomTips() {
		String table="X01000A";
		String key="_1000_10006";
		String tips= (String) getSP(table,key,defaultZoomTips);
		return tips;
	}
	public String getZoomValues() {

		String table="X01000A";
		String key="_1000_10007";
		String tips= (String) getSP(table,key,defaultZoomValues);
		return tips;
	}
	public void setZoomTips(String zoomTips) {
		String table="X01000A";
		String key="_1000_10006";
		saveSP(table,key,zoomTips);
	}
	public void setZoomValues(String zoomValues) {

		String table="X01000A";
		String key="_1000_10007";
		saveSP(table,key,zoomValues);
	}

	/**
	 * 更新推送通知设置
	 * @param soundNotif
	 * @param vibrateNotif
	 */
	public void updateNotificationSetting(boolean soundNotif, boolean vibrateNotif) {
		// Vibrate only gives DEFAULT_VIBRATE, sound only DEFAULT_SOUND, both give DEFAULT_ALL, and
		// neither gives DEFAULT_LIGHTS; the finished builder replaces the push library's default
		// builder.
		BasicPushNotificationBuilder notifyBuilder = new BasicPushNotificationBuilder(this);
		//Notification.FLAG_AUTO_CANCEL 点击清除通知
		notifyBuilder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		if (vibrateNotif && !soundNotif) {                //震动
			notifyBuilder.notificationDefaults = Notification.DEFAULT_VIBRATE;
		}
		else if(soundNotif && !vibrateNotif)          //声音
		{
			notifyBuilder.notificationDefaults = Notification.DEFAULT_SOUND;
		}
		else if(soundNotif && vibrateNotif)      //震动加声音
		{
			notifyBuilder.notificationDefaults = Notification.DEFAULT_ALL;
		}
		else {                                   //呼吸灯
			notifyBuilder.notificationDefaults = Notification.DEFAULT_LIGHTS;
		}
		JPushInterface.setDefaultPushNotificationBuilder(notifyBuilder);
	}

	//开始推送服务
	public  void setJPush(){
		// Both requests post with the same 500 ms delay on the calling thread's Looper: action 2
		// sends the tag set and action 7 sends the stored alias.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				CamelApp.mInstance.onTagAliasAction(2);
			}
		}, 500);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				CamelApp.mInstance.onTagAliasAction(7);
			}
		}, 500);
	}

	//注销推送服务

	private void clearSetPush(){
		// Action 5 becomes helper action 4 with no tags and runs at once; the alias request,
		// action 9, follows 500 ms later.
		CamelApp.mInstance.onTagAliasAction(5);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				CamelApp.mInstance.onTagAliasAction(9);
			}
		}, 500);
	}
	/**
	 * Codes 1, 2, 3 and 6 keep their number with the fixed tag set; 4 and 5 swap numbers with no
	 * tags; 7 becomes alias action 2, while 8 and 9 become alias actions 5 and 3 with a null
	 * alias. Unknown codes, an invalid tag set or an empty alias return without sending a request.
	 */
	public void onTagAliasAction(int action){
		Set<String> tags = null;
		String alias = null;
		boolean isAliasAction= false;
		// 将调用类型转换为TagAliasOperatorHelper的操作
		switch (action) {
			case 1:
				tags = getInPutTags();
				if (null == tags) {
					return;
				}
				break;
			case 2:
				tags = getInPutTags();
				if (null == tags) {
					return;
				}
				break;
			case 3:
				tags = getInPutTags();
				if (null == tags) {
					return;
				}
				break;
			case 4:
				action=5;
				break;
			case 5:
				action=4;
				break;
			case 6:
				tags = getInPutTags();
				if (null == tags) {
					return;
				}
				break;
			case 7:
				alias = getInPutAlias();
				if(TextUtils.isEmpty(alias))
					return;
				action=2;
				isAliasAction=true;
				break;
			case 8:
				isAliasAction=true;
				action=5;
				break;
			case 9:
				isAliasAction=true;
				action=3;
				break;
			default:
				return;
		}

		TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
		tagAliasBean.action = action;
		// The static sequence is bumped before handleAction, and the new value (for example 5
		// after 4) identifies this request.
		TagAliasOperatorHelper.sequence++;

		if(isAliasAction){
			tagAliasBean.alias = alias;
		}else{
			tagAliasBean.tags = tags;
		}
		tagAliasBean.isAliasAction = isAliasAction;
		TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(),TagAliasOperatorHelper.sequence,tagAliasBean);
	}
	private String getInPutAlias(){
		// Reads the alias from the second table through CamelApp.mInstance, passing the literal
		// "id" as the default for a missing entry.
		String aliasStr = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10001", "id");
		return aliasStr;
	}

	private Set<String> getInPutTags(){
		// The tags come from a fixed comma-separated string: "cn" splits into one item, giving
		// {"cn"} if StringUtils.isValidTagAndAlias accepts it. Any rejected item discards the
		// whole set by returning null.
		String tagStr = "cn";
		if(!TextUtils.isEmpty(tagStr)){

			// ","隔开的多个 转换成 Set
			String[] sArray = tagStr.split(",");
			Set<String> tagSet = new LinkedHashSet<String>();
			for (String sTagItme : sArray) {
				if (!StringUtils.isValidTagAndAlias(sTagItme)) {
					return null;
				}
				tagSet.add(sTagItme);
			}

			if (tagSet.isEmpty()) {
				return null;
			}

			return tagSet;
		}

		return null;
	}
	/**
	 * 消息接收保存
	 */
	public void setMsg_Receive(boolean open) {
		String tanble="X03000A";
		String key="_3000_10001";
		saveSP(tanble,key,open);
	}

	public boolean getMsg_Receive() {
		String tanble="X03000A";
		String key="_3000_10001";
		// A missing key is saved as true before returning, so the first read persists the enabled
		// default; later reads return the stored value.
		if(hasKey(tanble,key))
		{
			return (boolean)getSP(tanble,key,true);
		}else
		{
			setMsg_Receive(true);
			return true;
		}
	}

	/**
	 * 语音播报
	 */
	public void setVoice_Speek(boolean open) {
		String tanble="X03000A";
		String key="_3000_10002";
		saveSP(tanble,key,open);
	}

	public boolean getVoice_Speek() {
		String tanble="X03000A";
		String key="_3000_10002";
		// Same first-read rule as getMsg_Receive: a missing key is saved as true and true is
		// returned.
		if(hasKey(tanble,key))
		{
			return (boolean)getSP(tanble,key,true);
		}else
		{
			setVoice_Speek(true);
			return true;
		}
	}

	/**
	 * 震动
	 */
	public void setVoice_Shock(boolean open) {
		String tanble="X03000A";
		String key="_3000_10003";
		saveSP(tanble,key,open);
	}

	public boolean getVoice_Shock() {
		String tanble="X03000A";
		String key="_3000_10003";
		if(hasKey(tanble,key))
		{
			return (boolean)getSP(tanble,key,true);
		}else
		{
			setVoice_Shock(true);
			return true;
		}
	}
}
