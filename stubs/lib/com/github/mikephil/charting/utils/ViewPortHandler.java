// Stand-in for MPAndroidChart's ViewPortHandler (not served by the registry): keeps the size of
// the chart it belongs to; handed to value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    public float getChartWidth() {
        return chartWidth;
    }

    public float getChartHeight() {
        return chartHeight;
    }
}
