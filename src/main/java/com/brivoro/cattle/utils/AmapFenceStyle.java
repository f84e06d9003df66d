/*
 * Lazily created singleton holding fence colors read once from app resources, plus shared
 * constants and a helper that adds a styled text label to an AMap. The colors are resolved when
 * the first getInstance builds the instance, so CamelApp.mInstance must be set by then.
 */
package com.brivoro.cattle.utils;

import android.graphics.Typeface;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;

public class AmapFenceStyle {

    private static AmapFenceStyle instance = null;
    /**
     * Field initializers run in the private-by-use constructor, so each color is looked up once
     * per instance.
     */
    private int fence_border = CamelApp.mInstance.getResources().getColor(R.color.fence_border_line);
    private int fence_fill = CamelApp.mInstance.getResources().getColor(R.color.fence_fill_line);
    private int fence_fill_select = CamelApp.mInstance.getResources().getColor(R.color.fence_fill_line_select);
    public static final int strokeWidth = 4;

    public static AmapFenceStyle getInstance() {
        if (instance == null) {
            instance = new AmapFenceStyle();
        }
        return instance;
    }


    public int getBorderColor() {
        return fence_border;
    }

    public int getFillColor() {
        return fence_fill;
    }

    public int getFillSelectColor() {
        return fence_fill_select;
    }

    public static final float Marker_X_Offset = 0.5f;
    public static final float Marker_Y_Offset = 0.5f;
    public static final int MAP_VECTOR = 4;

    /**
     * Builds a bold, size-30 label in the fence tips color on a white background, drawn at zIndex
     * 1. Any exception is swallowed and null is returned, so callers must handle a null Text.
     */
    public static Text addTextTips(String tips, LatLng latLng, AMap aMap) {
        Text text = null;
        try {
            TextOptions textOptions = new TextOptions()
                    .position(latLng)
                    .text(tips)
                    .fontColor(CamelApp.mInstance.getResources().getColor(R.color.fence_blue_tips))
                    .backgroundColor(CamelApp.mInstance.getResources().getColor(R.color.white))
                    .fontSize(30)
                    .rotate(0)
                    .align(4, 32)
                    .zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);
            text = aMap.addText(textOptions);
        } catch (Exception e) {

        }
        return text;
    }

}
