package com.elbelix.library.expandtab;

/**
 * One parent entry of the filter pop: key is its id ("1", "2", "3"), value the text shown.
 */
public class KeyValueBean {

    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
