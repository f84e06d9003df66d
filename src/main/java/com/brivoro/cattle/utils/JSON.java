/*
 * Extracts fields from server response envelopes: the status code, the message, a data payload
 * given as a string, object or array, and the page numbers. It also merges two JSON arrays of
 * objects. j() returns one shared instance that it creates lazily, and the baseparse overrides
 * simply delegate to JSONBase. Most helpers turn failures into default values such as 0, null,
 * true or a fixed fallback text.
 */
package com.brivoro.cattle.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON<T> extends JSONBase {

    /**
     * Created on the first call to j() and reused after that.
     */
    private static JSON json;

    public static final int ERROR = 0;
    private final String TAG = "[JSON.class]";

    public static JSON j() {
        if (json == null) {
            json = new JSON();
        }
        return json;
    }

    /**
     * The overrides add no behavior and pass straight through to JSONBase.
     */
    @Override
    public JSONObject baseparse(String str) {
        return super.baseparse(str);
    }

    @Override
    public JSONObject baseparse(JSONArray array, int index) {
        return super.baseparse(array, index);
    }

    @Override
    public JSONArray baseparse(String str, String key) {
        return super.baseparse(str, key);
    }

    @Override
    public String basestringtify(JSONObject obj) {
        return super.basestringtify(obj);
    }

    /***
     * get response content code, 101 on parse error
     */
    public int getResponseCode(String content) {
        // Stays 0 when the object has no "code" key. A code value that is not an integer makes
        // getInt throw, which leads to 101.
        int code = 0;
        try {
            JSONObject jb = baseparse(content);
            if (jb.has("code")) {
                code = jb.getInt("code");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 101;
        }
        return code;
    }

    /***
     * get response content message
     */
    public String getResponseMsg(String content) {
        String msg;
        try {
            // optString gives an empty string when "msg" is missing; only an exception produces
            // the fixed fallback text.
            msg = baseparse(content).optString("msg");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "获取失败";
        }
        return msg;
    }

    /***
     * get data from server response content
     */
    public String getData(String content) {
        String msg;
        try {
            // When "data" holds an object or array, optString returns its JSON text, so callers
            // can parse it again.
            msg = baseparse(content).optString("data");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "获取失败";
        }
        return msg;
    }

    /***
     * get data object from server response content
     */
    public JSONObject getObjectData(String content) {
        JSONObject jb;
        try {
            // Throws, and so returns null, when "data" is missing or is not an object.
            jb = baseparse(content).getJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
            jb = null;
        }
        return jb;
    }

    /**
     * joinJsonArray
     *
     * @param mData JSONArray
     * @param array JSONArray
     * @return merged JSONArray, or null on error
     */

    public JSONArray joinJSONArray(JSONArray mData,JSONArray array){
        // Rebuilds the merged array from text: mData items, then a comma only if both arrays are
        // non-empty, then array items. Every element must be a JSONObject; anything else throws
        // ClassCastException and the method returns null.
        StringBuffer buffer = new StringBuffer();
        JSONArray result;
        try {
            int len = mData.length();
            for(int i=0;i<len;++i){
                JSONObject obj1 = (JSONObject) mData.get(i);
                if(i == len -1){
                    buffer.append(obj1.toString());
                }else  {
                    buffer.append(obj1.toString()).append(",");
                }
            }
            int len1 = array.length();
            // The separator is added only when both sides have items, so no leading or trailing
            // comma appears. For example, two items and zero items give "{a},{b}".
            if(len1 > 0 && len > 0){
                buffer.append(",");
            }

            for(int i=0;i<len1;++i){
                JSONObject obj1 = (JSONObject) array.get(i);
                if(i == len1 -1){
                    buffer.append(obj1.toString());
                }else  {
                    buffer.append(obj1.toString()).append(",");
                }
            }

            // Two empty inputs give "[]", which is an empty array rather than null.
            buffer.insert(0,"[").append("]");
            result = new JSONArray(buffer.toString());
        }catch (Exception e){
            // A null argument, a non-object element or a parse failure all end here, and the
            // method returns null.
            L.e(TAG,"[合并json数组][错误]" + e);
            result = null;
        }
        return result;
    }

    public int getCurrentPage(String content) {
        int page = 0;
        try {
            JSONObject jsonObject = baseparse(content);
            // A missing or non-object "page" throws JSONException and leaves 0; a missing
            // "currentPage" also yields 0 through optInt.
            page = jsonObject.getJSONObject("page")
                    .optInt("currentPage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return page;
    }

    public int getTotalPage(String content) {
        // Unlike getCurrentPage, parsing happens outside the try, so anything baseparse throws
        // reaches the caller.
        JSONObject jsonObject = baseparse(content);
        int page = 0;
        try {
            page = jsonObject.getJSONObject("page")
                    .optInt("totalPage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return page;
    }

    public boolean isDataEmpty(String content) {
        boolean empty = true;
        String DATA = "data";
        try {
            // Stays true unless "data" parses to an array with at least one element; any exception
            // keeps true.
            JSONArray jsonArray = baseparse(content, DATA);
            if (jsonArray.length() > 0) {
                empty = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return empty;
    }

    public JSONArray getTaskJSONArray(String content) {
        String DATA = "data";
        // Neither a failure nor a null result is handled here; either goes straight to the caller.
        JSONArray jsonArray = baseparse(content, DATA);
        return jsonArray;
    }

}
