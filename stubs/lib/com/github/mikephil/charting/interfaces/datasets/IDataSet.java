// Stand-in for MPAndroidChart's IDataSet (not served by the registry): what a chart and its data
// read from any data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IDataSet<T extends Entry> {

    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    int getColor(int index);

    void setValueTextColor(int color);

    int getValueTextColor(int index);

    float getValueTextSize();

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();

    IValueFormatter getValueFormatter();
}
