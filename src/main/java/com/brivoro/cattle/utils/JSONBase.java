package com.brivoro.cattle.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain org.json parsing. Every method returns null when its input is null or does not parse,
 * and logs why.
 */
public class JSONBase {
    private static final String TAG = "[JSONBase.class]";

    /**
     * Parses a JSON object text.
     */
    public JSONObject baseparse(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (Exception e) {
            L.e(TAG, "[解析JSON对象][错误]" + e);
            return null;
        }
    }

    /**
     * The object at index of array.
     */
    public JSONObject baseparse(JSONArray array, int index) {
        if (array == null) {
            return null;
        }
        try {
            return array.getJSONObject(index);
        } catch (Exception e) {
            L.e(TAG, "[解析JSON数组元素][错误]" + e);
            return null;
        }
    }

    /**
     * The array under key of a JSON object text.
     */
    public JSONArray baseparse(String str, String key) {
        JSONObject obj = baseparse(str);
        if (obj == null) {
            return null;
        }
        try {
            return obj.getJSONArray(key);
        } catch (Exception e) {
            L.e(TAG, "[解析JSON数组][错误]" + e);
            return null;
        }
    }

    /**
     * The JSON text of obj.
     */
    public String basestringtify(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }
}
