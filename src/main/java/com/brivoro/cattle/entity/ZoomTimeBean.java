/*
 * Serializable tip and value string pair; the only constructor requires both.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class ZoomTimeBean implements Serializable {
    public String tip;
    public String value;

    public ZoomTimeBean(String tip, String value) {
        this.tip = tip;
        this.value = value;
    }
}
