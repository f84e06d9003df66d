// Stand-in for MPAndroidChart's ILineDataSet (not served by the registry): a data set drawn as a
// line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    float getLineWidth();

    boolean isDrawFilledEnabled();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();
}
