// Stand-in for MPAndroidChart's IScatterDataSet (not served by the registry): a data set drawn as
// dots.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;

public interface IScatterDataSet extends IDataSet<Entry> {

    ScatterChart.ScatterShape getScatterShape();

    float getScatterShapeSize();
}
