// Stand-in for MPAndroidChart's CombinedChart (a renderer, not served by the registry): a plain
// view that keeps the combined line, bar and dot data and settings it is given, and draws the
// parts in the draw order it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    public enum DrawOrder {
        BAR, LINE, SCATTER
    }

    private DrawOrder[] mDrawOrder = {DrawOrder.BAR, DrawOrder.LINE, DrawOrder.SCATTER};
    private boolean mDrawValueAboveBar = true;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawOrder(DrawOrder[] order) {
        if (order != null && order.length > 0) {
            mDrawOrder = order;
        }
    }

    public DrawOrder[] getDrawOrder() {
        return mDrawOrder;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public boolean isDrawValueAboveBarEnabled() {
        return mDrawValueAboveBar;
    }

    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    /** Parts left out of the draw order are not drawn. */
    @Override
    protected List<IDataSet<? extends Entry>> getSetsToDraw() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<IDataSet<? extends Entry>>();
        for (DrawOrder order : mDrawOrder) {
            ChartData<? extends IDataSet<? extends Entry>> part;
            switch (order) {
                case BAR:
                    part = mData.getBarData();
                    break;
                case LINE:
                    part = mData.getLineData();
                    break;
                default:
                    part = mData.getScatterData();
                    break;
            }
            if (part != null) {
                sets.addAll(part.getDataSets());
            }
        }
        return sets;
    }
}
