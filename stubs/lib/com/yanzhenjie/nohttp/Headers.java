// Stand-in for NoHttp's Headers (not served): a multimap of header values whose names match
// case-insensitively, plus the HTTP status code of a reply. Used for the headers a request sends
// and for the headers okhttp3 read from a reply.
package com.yanzhenjie.nohttp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Headers {
    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * 0 until a status line has been read.
     */
    private int responseCode;

    Headers() {
    }

    /**
     * The status code and headers of an okhttp3 reply; an empty Headers with code 0 for null.
     */
    public static Headers from(okhttp3.Response response) {
        Headers headers = new Headers();
        if (response != null) {
            headers.responseCode = response.code();
            okhttp3.Headers raw = response.headers();
            for (int i = 0; i < raw.size(); i++) {
                headers.add(raw.name(i), raw.value(i));
            }
        }
        return headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Every value of the named header, in the order received; an empty list when it is absent.
     */
    public List<String> getValues(String key) {
        List<String> list = values.get(key);
        return list == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    void add(String key, String value) {
        List<String> list = values.get(key);
        if (list == null) {
            list = new ArrayList<>();
            values.put(key, list);
        }
        list.add(value);
    }

    void set(String key, String value) {
        values.remove(key);
        add(key, value);
    }

    Map<String, List<String>> asMap() {
        return values;
    }
}
