/*
 * Serializable record of a saved place: id, name, address text and a latitude/longitude pair, both
 * starting at 0.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class AddressLoveFenceBean implements Serializable {
    public String id = "";
    public String name = "";
    public String address = "";
    public double latitude;
    public double longitude;
}
