/*
 * Wraps an AppDownDao in a process-wide instance to store, look up, replace and delete download
 * records keyed by version code or file name. init must be called with a Context first, because
 * getInstance returns null until then. insertAppDownItem combines a lookup with an update, or with
 * file and row deletion followed by an insert.
 */
package com.brivoro.cattle.dao;

import android.content.Context;

import com.brivoro.cattle.entity.AppDownLoadBean;
import com.brivoro.cattle.utils.FileUtils;

import java.util.List;
import java.util.Map;

public class SQLiteManager {
	public static SQLiteManager sqliteManager = null;
	private AppDownDao appDownDao;

	public SQLiteManager(Context context){
		if(appDownDao==null){
			appDownDao = new AppDownDao(context);
		}
	}


	public static SQLiteManager init(Context context){
		if (sqliteManager == null){
			sqliteManager = new SQLiteManager(context);
		}

		return sqliteManager;
	}

	public static SQLiteManager getInstance(){
		return sqliteManager;
	}
	
	// 更新下载信息
	public synchronized void updateAppDown(AppDownLoadBean appDownLoadBean){
		appDownDao.updateCache(appDownLoadBean, "version_code=?", new String[]{""+appDownLoadBean.version_code});
	}
	
	// 插入下载对象
	boolean addAppDownItem(AppDownLoadBean app){
		return appDownDao.addCache(app);
	}
	
	// 插入下载对象
	public void insertAppDownItem(AppDownLoadBean app){
		// Example: if a stored record for version 5 has allLength 1000, a new bean with allLength
		// 1000 is updated in place; with allLength 2000, the old file and row (matched by name)
		// are deleted and a fresh row is inserted.
		AppDownLoadBean sqliteApp = getAppDownFromCode(app.version_code);

		if (sqliteApp != null){
			if (sqliteApp.allLength == app.allLength){
				updateAppDown(app);
			}else {
				FileUtils.deleteAPP(sqliteApp.name);
				deleteAppDown(sqliteApp.name);
				addAppDownItem(app);
			}
		}else {
			addAppDownItem(app);
		}
	}
	
	// 删除某一个下载对象
	public boolean deleteAppDown(String filename){
		return appDownDao.deleteCache("name=?", new String[]{""+filename});
	}
	
	// 删除全部下载对象
	public void clearAppDown(){
		appDownDao.clearFeedTable();
	}
	
	// 读取下载对象信息
	public AppDownLoadBean getAppDownFromCode(int version_code){
		AppDownLoadBean app = null;
		List<Map<String, Object>> lists = appDownDao.listCache("version_code=?", new String[]{""+version_code});
		if(lists!=null){
			if(lists.size()>0){
				int length = lists.size();
				// When several rows share the version code, the last one in the returned list is
				// used.
				Map<String, Object> map = lists.get(length-1);
				app = new AppDownLoadBean();
				app.name = map.get("name").toString();
				app.url_path = map.get("url_path").toString();
				app.save_path = map.get("save_path").toString();
				app.allLength = Integer.parseInt(map.get("allLength").toString());
				app.curLength = Integer.parseInt(map.get("curLength").toString());
				app.version_code = Integer.parseInt(map.get("version_code").toString());
				app.timestamp = Long.parseLong(map.get("timestamp").toString());
			}
		}
		return app;
	}
}
