package com.brivoro.cattle.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of one table (the file name is the table name). put keeps the type of the
 * value it is given: String, Integer, Boolean, Float or Long; any other value is stored as its
 * text, and null removes the key. get reads with the getter of the default's type and returns the
 * default when the key is absent.
 */
public class MySP {
    private SharedPreferences sp;

    public MySP(Context context, String table) {
        sp = context.getSharedPreferences(table, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    public Object get(String key, Object defaultValue) {
        if (!sp.contains(key)) {
            return defaultValue;
        }
        try {
            if (defaultValue instanceof String) {
                return sp.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Float) {
                return sp.getFloat(key, (Float) defaultValue);
            } else if (defaultValue instanceof Long) {
                return sp.getLong(key, (Long) defaultValue);
            }
        } catch (ClassCastException e) {
            // stored under another type than the default's: hand back what is stored
        }
        return sp.getAll().get(key);
    }

    public boolean hasKey(String key) {
        return sp.contains(key);
    }
}
