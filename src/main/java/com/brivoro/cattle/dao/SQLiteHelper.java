/*
 * Creates and versions the local SQLite database that holds app download records in a single
 * table. onCreate builds the table and then calls onUpgrade from the first version to the current
 * one, so a fresh database passes through the same version steps as an upgraded one.
 */
package com.brivoro.cattle.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper{
    private static final String TAG = "[SQLiteHelper.class]";
    /**
     * 数据库名称
     */
    private static final String DB_NAME = "druid_cattle.db";

    private Context context;

    public Context getContext() {
        return context;
    }

    /**
     * 首次版本
     */
    private static final int VERSION_FIRST = 1;
    /**
     * 当前版本
     */
    private static final int VERSION_CURRENT = 1;

    /**
     * 构造函数
     * @param context
     */
    public SQLiteHelper(Context context) {
        // SQLiteOpenHelper compares this version with the stored one to decide whether onCreate or
        // onUpgrade runs.
        super(context, DB_NAME, null, VERSION_CURRENT);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL.app_sql);

        onUpgrade(db, VERSION_FIRST, VERSION_CURRENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass upgrades from version to version+1; with both constants at 1, the loop runs
        // zero times, so upgradeToVersion1 is not reached yet.
        for (int version = oldVersion; version < newVersion; version++){
            switch (version){
                case VERSION_FIRST:
                    upgradeToVersion1(db);
                    break;
            }
        }
    }

    private void upgradeToVersion1(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + SQL.TABLE_APP + " ADD COLUMN deleted VARCHAR";
        db.execSQL(sql);
    }

    /**
     * SQL语句
     *
     */
    public final class SQL {
        // 表名  app
        public static final String TABLE_APP = "tb_app";
        public static final String app_sql = "create table if not exists "+TABLE_APP+"(id integer PRIMARY KEY AUTOINCREMENT,name text,url_path text,save_path text,allLength integer,curLength integer,version_code integer,timestamp integer)";
    }
}
