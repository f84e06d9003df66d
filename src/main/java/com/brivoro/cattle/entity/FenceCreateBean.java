/*
 * Serializable fence creation request that keeps each vertex in two coordinate systems, GCJ-02 and
 * WGS-84, and fills one list from the other. Callers set vertices only through setGCJ_Points or
 * setGPS84_Points; each setter stores the caller's list and rebuilds the other list, one converted
 * array per element in the same order.
 */
package com.brivoro.cattle.entity;

import com.brivoro.cattle.map.location.LatLngTransformUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class FenceCreateBean implements Serializable {
    public String fence_id = "";//围栏ID
    public ArrayList<String> devices_id = new ArrayList<>();// 设备ID
    /**
     * -1 matches none of the FenceDrawType constants 0 to 2, so it marks a shape not yet chosen.
     */
    public int fenceDrawType = -1;
    public ArrayList<double[]> gcj_points = new ArrayList<>();
    public ArrayList<double[]> gps84_points = new ArrayList<>();
    public String area_name = "";
    public int msg_type = -1;//: 2,{"MsgType","msg": "信息类别", "type","deffault","value"},
    public int distance = 0;
    public String type = "";//    {"area","类型"},
    public String polygon_type = "";//  {"polygon_type","多边形类型", "简单","复杂","normal","complex"},

    /**
     * Integer shape codes; FenceServerType gives each shape a string name, with Circle matched by
     * "Round".
     */
    public static class FenceDrawType {
        public static final int Polygon = 0;//多边形
        public static final int Rectangle = 1;//矩形
        public static final int Circle = 2;//圆
    }

    public static class FenceServerType {
        public static final String Polygon = "Polygon";//多边形
        public static final String Rectangle = "Rectangle";//矩形
        public static final String Round = "Round";//圆
    }

    /**
     * Clearing both current lists first also empties the old list objects for anyone else still
     * holding them; then the caller's list becomes gcj_points itself, not a copy. Later changes
     * through it show in gcj_points but not in gps84_points, which is built once.
     */
    public void setGCJ_Points(ArrayList<double[]> gcj_points) {
        this.gcj_points.clear();
        this.gps84_points.clear();
        this.gcj_points = gcj_points;
        for (double[] latlngDouble : gcj_points) {
            // Passes element [0] then [1] of each array; for 3 input arrays, gps84_points ends
            // with 3 converted arrays in the same order.
            double[] gps84_latlng = LatLngTransformUtils.gcj_To_84(latlngDouble[0], latlngDouble[1]);
            this.gps84_points.add(gps84_latlng);
        }
    }

    /**
     * Same steps as setGCJ_Points in the other direction: the caller's list becomes gps84_points
     * and gcj_points is rebuilt from it.
     */
    public void setGPS84_Points(ArrayList<double[]> gps84_points) {
        this.gcj_points.clear();
        this.gps84_points.clear();
        this.gps84_points = gps84_points;
        for (double[] latlngDouble : gps84_points) {
            double[] gcj_latlng = LatLngTransformUtils.Latlng84_To_Gcj02(latlngDouble[0], latlngDouble[1]);
            this.gcj_points.add(gcj_latlng);
        }
    }
}
