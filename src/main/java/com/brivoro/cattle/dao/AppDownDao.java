/*
 * Stores and reads APK download records in one SQLite table through a writable database opened
 * once in the constructor. Writes go through toValues, which copies seven fields of an
 * AppDownLoadBean, and reads go through readRow, which turns each cursor row into a map keyed by
 * column name. Each DaoInterface method is synchronized on the dao, so calls through one instance
 * run one at a time.
 */
package com.brivoro.cattle.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivoro.cattle.entity.AppDownLoadBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APK download records in table tb_app. Rows are written from AppDownLoadBean; where clauses take
 * their values as "?" arguments.
 */
public class AppDownDao implements DaoInterface {
    /**
     * Opened in the constructor and used by every method that follows.
     */
    private SQLiteDatabase db;

    /**
     * Opens (and on first use creates) druid_cattle.db with its tb_app table.
     */
    public AppDownDao(Context context) {
        SQLiteHelper helper = new SQLiteHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * id is not among the values, so an update never changes a row's id, and an insert leaves id
     * to the table.
     */
    private ContentValues toValues(AppDownLoadBean app) {
        ContentValues values = new ContentValues();
        values.put("name", app.name);
        values.put("url_path", app.url_path);
        values.put("save_path", app.save_path);
        values.put("allLength", app.allLength);
        values.put("curLength", app.curLength);
        values.put("version_code", app.version_code);
        values.put("timestamp", app.timestamp);
        return values;
    }

    @Override
    public synchronized boolean addCache(Object data) {
        // Anything but an AppDownLoadBean, null included, gets false before the table is touched.
        if (!(data instanceof AppDownLoadBean)) {
            return false;
        }
        // insert returns -1 when the row cannot be written, hence the comparison.
        long id = db.insert(SQLiteHelper.SQL.TABLE_APP, null, toValues((AppDownLoadBean) data));
        return id != -1;
    }

    @Override
    public synchronized boolean deleteCache(String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row; the result is true only if at least one row went.
        int count = db.delete(SQLiteHelper.SQL.TABLE_APP, whereClause, whereArgs);
        return count > 0;
    }

    @Override
    public synchronized boolean updateCache(Object data, String whereClause, String[] whereArgs) {
        if (!(data instanceof AppDownLoadBean)) {
            return false;
        }
        // All seven columns of every matching row are overwritten, so a bean with zero lengths
        // resets the stored progress.
        int count = db.update(SQLiteHelper.SQL.TABLE_APP, toValues((AppDownLoadBean) data), whereClause, whereArgs);
        return count > 0;
    }

    @Override
    public synchronized List<Map<String, Object>> listCache(String whereClause, String[] whereArgs) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Null columns selects them all, and rows come back in ascending id order.
        Cursor cursor = db.query(SQLiteHelper.SQL.TABLE_APP, null, whereClause, whereArgs, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                list.add(readRow(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even if readRow throws.
            cursor.close();
        }
        return list;
    }

    @Override
    public synchronized Map<String, Object> viewCache(String whereClause, String[] whereArgs) {
        // Callers get an empty map, never null, when nothing matches.
        Map<String, Object> map = new HashMap<String, Object>();
        // The limit of one after ordering by id returns the matching row with the smallest id.
        Cursor cursor = db.query(SQLiteHelper.SQL.TABLE_APP, null, whereClause, whereArgs, null, null, "id", "1");
        try {
            if (cursor.moveToFirst()) {
                map = readRow(cursor);
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    @Override
    public synchronized void clearFeedTable() {
        db.delete(SQLiteHelper.SQL.TABLE_APP, null, null);
    }

    private Map<String, Object> readRow(Cursor cursor) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // Values keep their SQLite storage type: INTEGER columns such as allLength come back
            // as Long, not Integer; REAL comes back as Double; NULL is stored as a present key
            // with a null value; anything else is read as a string.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    map.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    map.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    map.put(column, null);
                    break;
                default:
                    map.put(column, cursor.getString(i));
                    break;
            }
        }
        return map;
    }
}
