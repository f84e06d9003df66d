// Stand-in for MPAndroidChart's CombinedData (not served by the registry): keeps a chart's line,
// bar and dot data; its data sets are those of all three, gathered when asked.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {

    private LineData lineData;
    private BarData barData;
    private ScatterData scatterData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(ScatterData data) {
        scatterData = data;
    }

    public LineData getLineData() {
        return lineData;
    }

    public BarData getBarData() {
        return barData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }

    /** Line sets first, then bar sets, then dot sets. */
    @Override
    public List<IDataSet<? extends Entry>> getDataSets() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<IDataSet<? extends Entry>>();
        if (lineData != null) {
            sets.addAll(lineData.getDataSets());
        }
        if (barData != null) {
            sets.addAll(barData.getDataSets());
        }
        if (scatterData != null) {
            sets.addAll(scatterData.getDataSets());
        }
        return sets;
    }

    /** Sets are added to the part data (LineData, BarData, ScatterData), not here. */
    @Override
    public void addDataSet(IDataSet<? extends Entry> dataSet) {
        throw new UnsupportedOperationException("add the set to the line, bar or scatter data");
    }
}
