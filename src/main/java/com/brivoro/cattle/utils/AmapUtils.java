/*
 * Static helpers for AMap: offsetting a point by distance and bearing, converting between screen
 * pixels and coordinates with the map's Projection, building bounds, and measuring distance, area
 * and scale. The offset math is flat-earth: one degree of latitude counts as 111 km and a degree
 * of longitude as 111 km times cos(latitude), so lengths are in km and results approximate.
 */
package com.brivoro.cattle.utils;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * 高德地图工具
 */
public class AmapUtils {

    // 根据经纬度与方位角 计算出距离点的经纬度
    public static double[] ConvertDistanceToLogLat(float locLength, double[] currentloc, double angele) {
        // currentloc is {latitude, longitude} and the angle is in degrees from north; sin moves
        // east, cos moves north. For example 1 km at 90 degrees from latitude 60 adds 1 / (111 ×
        // 0.5) ≈ 0.018 degrees of longitude and no latitude. Near the poles cos approaches 0 and
        // the longitude step grows without bound.
        double loc_log = currentloc[1] + locLength * Math.sin((angele * Math.PI) / 180) / (111 * Math.cos((currentloc[0] * Math.PI) / 180));
        double loc_lat = currentloc[0] + locLength * Math.cos((angele * Math.PI) / 180) / 111;
        // Returned in the same {latitude, longitude} order as the input.
        double[] newloc = {loc_lat, loc_log};
        return newloc;
    }

    // 得到屏幕中经纬度中心位置
    public static LatLng getMapCenterLatLng(MapView mapView, AMap aMap) {
        int left = mapView.getLeft();
        int top = mapView.getTop();
        int right = mapView.getRight();
        int bottom = mapView.getBottom();
        // Half the view size, relative to the view itself. For example, left 0 and right 1080 give
        // centerX 540.
        int centerX = (right - left) / 2;
        int centerY = (bottom - top) / 2;
        Projection projection = aMap.getProjection();
        // The projection turns the pixel center into the coordinate currently drawn there, so the
        // result changes as the map pans or zooms.
        LatLng pt = projection.fromScreenLocation(new Point(centerX, centerY));
        return pt;
    }


    /**
     * 通过经纬度获取当前坐标点
     *
     * @param aMap
     * @param latLng
     * @return
     */
    public static Point getMapCenterPoint(AMap aMap, LatLng latLng) {
        Projection projection = aMap.getProjection();
        Point point = projection.toScreenLocation(latLng);
        return point;
    }

    /**
     * 通过当前坐标点获取经纬度
     *
     * @param aMap
     * @param point
     * @return
     */
    public static LatLng getLatLngFromScreenPoint(AMap aMap, Point point) {
        Projection projection = aMap.getProjection();
        LatLng latLng = projection.fromScreenLocation(point);
        return latLng;
    }


    /**
     * 把一个矩形方框，在一个矩形地图上显示到通过框住显示出来
     *
     * @param latLngList
     * @return
     */
    public static LatLngBounds getLatLngBounds(ArrayList<LatLng> latLngList) {
        LatLngBounds latLngBounds = null;
        try {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng item : latLngList) {
                builder.include(item);
            }
            // Any exception while building, such as the one a null list raises in the loop, is
            // swallowed and null returned.
            latLngBounds = builder.build();
        } catch (Exception e) {

        }
        return latLngBounds;
    }


    /**
     * 计算两个点之间的直线距离
     *
     * @param start
     * @param end
     * @return
     */
    public static float getPointsLength(LatLng start, LatLng end) {
        // 计算两个点之间的空间距离
        float diatance = AMapUtils.calculateLineDistance(start, end);
        return diatance;
    }

    // 两点距离大于5米才视为有效
    public static boolean isValidLocaionPoint(LatLng start, LatLng end) {
        float diatance = getPointsLength(start, end);
        // Strictly greater: points exactly 5 m apart count as invalid.
        return diatance > 5.0f ? true : false;
    }

    /**
     * Each band is [n, n+1): 14.7 gives "500m", everything below 4 gives "1000km", 20 and above
     * give "5m". NaN fails every comparison and returns "".
     */
    public static String getScaleFromZoom(float mapZoom) {
        String scale = "";
        if (mapZoom < 3) {
            scale = "1000km";
        } else if (mapZoom >= 3 && mapZoom < 4) {
            scale = "1000km";
        } else if (mapZoom >= 4 && mapZoom < 5) {
            scale = "500km";
        } else if (mapZoom >= 5 && mapZoom < 6) {
            scale = "200km";
        } else if (mapZoom >= 6 && mapZoom < 7) {
            scale = "100km";
        } else if (mapZoom >= 7 && mapZoom < 8) {
            scale = "50km";
        } else if (mapZoom >= 8 && mapZoom < 9) {
            scale = "30km";
        } else if (mapZoom >= 9 && mapZoom < 10) {
            scale = "20km";
        } else if (mapZoom >= 10 && mapZoom < 11) {
            scale = "10km";
        } else if (mapZoom >= 11 && mapZoom < 12) {
            scale = "5km";
        } else if (mapZoom >= 12 && mapZoom < 13) {
            scale = "2km";
        } else if (mapZoom >= 13 && mapZoom < 14) {
            scale = "1km";
        } else if (mapZoom >= 14 && mapZoom < 15) {
            scale = "500m";
        } else if (mapZoom >= 15 && mapZoom < 16) {
            scale = "200m";
        } else if (mapZoom >= 16 && mapZoom < 17) {
            scale = "100m";
        } else if (mapZoom >= 17 && mapZoom < 18) {
            scale = "50m";
        } else if (mapZoom >= 18 && mapZoom < 19) {
            scale = "25m";
        } else if (mapZoom >= 19 && mapZoom < 20) {
            scale = "10m";
        } else if (mapZoom >= 20) {
            scale = "5m";
        }
        return scale;
    }

    public static LatLng getLatLngByLength(float length, LatLng objectiveLatLng, double angle) {
        // Same flat-earth offset as ConvertDistanceToLogLat, taking and returning a LatLng; length
        // is in km.
        LatLng latlon = new LatLng(objectiveLatLng.latitude + (length * (Math.cos((angle * Math.PI) / 180)) / 111), objectiveLatLng.longitude + (length * (Math.sin((angle * Math.PI) / 180)) / (111 * Math.cos((objectiveLatLng.latitude * Math.PI) / 180))));
        return latlon;
    }

    public static LatLngBounds getCircleBounds(float circleRadiusInMeters, LatLng mapPickLatLng) {
        // Meters become km and are divided by sin 45°, so the distance is √2 times the radius:
        // 1000 m gives about 1.414 km. The four points at north, east, south and west then span √2
        // radii each way.
        float radiusDealInKm = (float) (circleRadiusInMeters / 1000 / Math.sin(Math.PI / 4));
        LatLng top = getLatLngByLength(radiusDealInKm, mapPickLatLng, 0);
        LatLng right = getLatLngByLength(radiusDealInKm, mapPickLatLng, 90);
        LatLng bottom = getLatLngByLength(radiusDealInKm, mapPickLatLng, 180);
        LatLng left = getLatLngByLength(radiusDealInKm, mapPickLatLng, 270);
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(top);
        builder.include(right);
        builder.include(bottom);
        builder.include(left);
        LatLngBounds bounds = builder.build();
        return bounds;
    }

    /**
     * Area comes from AMapUtils.calculateArea over the polygon points and is formatted by
     * StringUtils.getAreaStr.
     */
    public static String getArea(List<LatLng> mapPickLstPoints) {
        float area = AMapUtils.calculateArea(mapPickLstPoints);
        return StringUtils.getAreaStr(area);
    }

}
