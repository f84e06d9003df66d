/*
 * Serializable profile of one animal: ids, tag mark and serial, nickname, birth date, gender, body
 * measurements, coat colour, description, species and image names.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class BioBean implements Serializable {
    public String id = "";
    public String updated_at = "";
    public String device_id = "";
    public String company_id = "";
    public String uuid = "";
    public int mark = 0;
    public String sn = "";
    public String nickname = "";
    public String birth_date = "";
    /**
     * Starts at -5, outside the 0 and 1 gender values DeviceBean describes, so an unset gender can
     * be told apart.
     */
    public int gender = -5;
    public int weight = 0;
    public int height = 0;
    public int bust = 0;
    public int cannon = 0;
    public String coat_color = "";
    public String description = "";
    public int species = 0;
    /**
     * No initializer, so images is null until assigned.
     */
    public String[] images;
}
