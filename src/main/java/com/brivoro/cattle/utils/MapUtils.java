/*
 * Computes straight-line distance between two map points through AMapUtils, and builds a compass
 * label from one point to another. The label is made of direction words followed by an angle in
 * degrees.
 */
package com.brivoro.cattle.utils;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.text.DecimalFormat;

/**
 * map utils
 */
public class MapUtils {

    public static float distance(LatLng start, LatLng end){
        return  AMapUtils.calculateLineDistance(start,end);
    }

    /**
     * Latitude picks the north or south word and longitude adds the east or west prefix. Equal
     * coordinates on one axis pick the single "due" word instead. Identical points leave only the
     * suffix.
     */
    public static String direction(LatLng origin,LatLng dest){
        String tips = "";
        double origin_lat = origin.latitude;
        double origin_lng = origin.longitude;
        double dest_lat = dest.latitude;
        double dest_lng = dest.longitude;
        double tan = 0;
        if(origin_lat > dest_lat){
            tips = "南";
            if(origin_lng > dest_lng){
                tips = "西" + tips;
                // atan2(|Δlat|, |Δlng|) gives the angle measured from the east-west axis, in
                // radians.
                tan = Math.atan2(Math.abs(dest_lat - origin_lat),Math.abs(dest_lng - origin_lng));
            }
            if(origin_lng < dest_lng){
                tips = "东" + tips;
                tan = Math.atan2(Math.abs(dest_lat - origin_lat),Math.abs(dest_lng - origin_lng));
            }
            if(origin_lng == dest_lng){
                tips = "正南";
            }
        }

        if(origin_lat < dest_lat){
            tips = "北";
            if(origin_lng > dest_lng){
                tips = "西" + tips;
                tan = Math.atan2(Math.abs(dest_lat - origin_lat),Math.abs(dest_lng - origin_lng));
            }
            if(origin_lng < dest_lng){
                tips = "东" + tips;
                tan = Math.atan2(Math.abs(dest_lat - origin_lat),Math.abs(dest_lng - origin_lng));
            }
            if(origin_lng == dest_lng){
                tips = "正北";
            }
        }

        if(origin_lat == dest_lat){
            if(origin_lng > dest_lng){
                tips = "正西";
            }
            if(origin_lng < dest_lng){
                tips = "正东";
            }
        }
        tips = tips + "方向";
        // tan stays 0 for due directions and for identical points, so no angle is appended to
        // those labels.
        if(tan != 0){
            DecimalFormat df = new DecimalFormat("######0.00");
            // Converts to degrees measured from the north-south axis. For example, Δlat = 1 and
            // Δlng = 1.732 give 30°, which becomes 60.00.
            tan = 90 - 180 * tan / Math.PI;
            String st = df.format(tan);
            tips = tips + " " + st + "°";
        }

        return tips;
    }
}
