// Stand-in for MPAndroidChart's ChartData (not served by the registry): holds the data sets of a
// chart; counts, minimum and maximum are computed from the sets' entries when asked.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    protected List<T> mDataSets;

    public ChartData() {
        mDataSets = new ArrayList<T>();
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    protected ChartData(T[] dataSets) {
        mDataSets = new ArrayList<T>(Arrays.asList(dataSets));
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return getDataSets().size();
    }

    /** The set at index, or null when there is none. */
    public T getDataSetByIndex(int index) {
        List<T> sets = getDataSets();
        if (index < 0 || index >= sets.size()) {
            return null;
        }
        return sets.get(index);
    }

    public void addDataSet(T dataSet) {
        if (dataSet != null) {
            mDataSets.add(dataSet);
        }
    }

    /** Entries of all sets together. */
    public int getEntryCount() {
        int count = 0;
        List<T> sets = getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            count += sets.get(i).getEntryCount();
        }
        return count;
    }

    /**
     * Nothing is cached: counts and ranges are computed from the entries each time they are
     * asked for, so changed values count at once.
     */
    public void notifyDataChanged() {
    }

    public void setValueTextColor(int color) {
        List<T> sets = getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            sets.get(i).setValueTextColor(color);
        }
    }

    public float getYMin() {
        return range(null, 0);
    }

    public float getYMax() {
        return range(null, 1);
    }

    public float getXMin() {
        return range(null, 2);
    }

    public float getXMax() {
        return range(null, 3);
    }

    /**
     * Smallest y of the sets drawn against the given axis. When no set with entries uses that
     * axis, the other axis's sets are taken, so both axes show the same range.
     */
    public float getYMin(YAxis.AxisDependency axis) {
        return hasEntries(axis) ? range(axis, 0) : range(null, 0);
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return hasEntries(axis) ? range(axis, 1) : range(null, 1);
    }

    private boolean hasEntries(YAxis.AxisDependency axis) {
        List<T> sets = getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            T set = sets.get(i);
            if (set.getAxisDependency() == axis && set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** which: 0 y min, 1 y max, 2 x min, 3 x max, over the non-empty sets (of axis, if given); 0 when none. */
    private float range(YAxis.AxisDependency axis, int which) {
        boolean found = false;
        float result = 0f;
        List<T> sets = getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            T set = sets.get(i);
            if (set.getEntryCount() == 0 || (axis != null && set.getAxisDependency() != axis)) {
                continue;
            }
            float v;
            switch (which) {
                case 0:
                    v = set.getYMin();
                    break;
                case 1:
                    v = set.getYMax();
                    break;
                case 2:
                    v = set.getXMin();
                    break;
                default:
                    v = set.getXMax();
                    break;
            }
            if (!found) {
                result = v;
                found = true;
            } else {
                result = (which % 2 == 0) ? Math.min(result, v) : Math.max(result, v);
            }
        }
        return result;
    }
}
