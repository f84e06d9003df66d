/*
 * Serializable map search result: title, address, category, coordinates, region names, a direction
 * text, a distance and a selection flag.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class CustomPoiItem implements Serializable {
    public String title = "";
    public String address = "";
    public String category = "";
    /**
     * The float literal 0f widens to the double 0.0.
     */
    public double lat = 0f;
    public double lng = 0f;
    public String adcode = "";
    public String province = "";
    public String city = "";
    public String district = "";
    public String _dir_desc;
    public double _distance = 0f;
    /**
     * The only private field; read and written through isSelected() and setSelected(), and false
     * at creation.
     */
    private boolean isSelected = false;
    public boolean isSelected(){
    	return isSelected;
    }

    public void setSelected(boolean isSelected){
    	this.isSelected = isSelected;
    }
}
