/*
 * Serializable record of one file download: name, source path, save path, two length counters, a
 * version code and a timestamp.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

/**
 * name
 * url_path
 * save_path
 */
public class AppDownLoadBean implements Serializable {
    public String name = "";
    public String url_path = "";
    public String save_path = "";
    /**
     * Both lengths start at 0, so any ratio of curLength to allLength needs a zero check on
     * allLength.
     */
    public long allLength = 0;
    public long curLength = 0;
    public int version_code = 0;
    public long timestamp = 0;
}
