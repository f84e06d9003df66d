/*
 * Plain serializable holder for one location fix; numbers default to zero, text fields to empty.
 */
package com.brarolio.leaander.location;

import java.io.Serializable;

public class LeaLocation implements Serializable {
    public double lat = 0d;
    public double lng = 0d;
    public String address = "";
    public String provider = "";
    public String cityName = "";
    public float accuracy = 0f;
}
