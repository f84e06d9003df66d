package com.brivoro.cattle.map.opengl;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

/**
 * A line through the given points on the map (the navigation screen's line from the phone to
 * the animal). add draws it, replacing what this overlay drew before; remove takes it off and may
 * be called more than once.
 */
public class LineOverLay {
    private static final float LINE_WIDTH = 10f;
    private static final int LINE_COLOR = Color.argb(255, 45, 140, 240);

    private AMap aMap;
    private Polyline polyline;

    public LineOverLay(AMap aMap) {
        this.aMap = aMap;
    }

    public void add(List<LatLng> latLngs) {
        remove();
        if (aMap == null || latLngs == null || latLngs.size() < 2) {
            return;
        }
        polyline = aMap.addPolyline(new PolylineOptions().addAll(latLngs).width(LINE_WIDTH).color(LINE_COLOR));
    }

    public void remove() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }
}
