// Stand-in for MPAndroidChart's BarLineChartBase (a renderer, not served by the registry): a
// plain view that keeps the left and right axes and the grid, border, scale and drag settings it
// is given; it draws each set simply (lines, bars or dots) with the axes' labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mDrawGridBackground = true;
    private boolean mDrawBorders;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mPinchZoomEnabled;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public boolean isDrawGridBackgroundEnabled() {
        return mDrawGridBackground;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public boolean isDrawBordersEnabled() {
        return mDrawBorders;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    /** This chart never zooms, so it always shows the whole range; this just redraws. */
    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void calcAxes() {
        mXAxis.calculate(getXMin(), getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    protected float getXMin() {
        return mData.getXMin();
    }

    protected float getXMax() {
        return mData.getXMax();
    }

    /** The sets in the order they are drawn. */
    protected List<IDataSet<? extends Entry>> getSetsToDraw() {
        return new ArrayList<IDataSet<? extends Entry>>(mData.getDataSets());
    }

    @Override
    protected void drawData(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();
        List<IDataSet<? extends Entry>> sets = getSetsToDraw();
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
            float baseY = toPixelY(axis, 0f, h);
            float lastX = 0f;
            float lastY = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = toPixelX(e.getX(), w);
                float y = toPixelY(axis, e.getY(), h);
                mPaint.setColor(set.getColor(i));
                if (set instanceof IBarDataSet) {
                    mPaint.setStyle(Paint.Style.FILL);
                    // Each bar is a fixed 6 dp wide whatever the data's bar width, unlike the
                    // library, which sizes bars by BarData's bar width in x units.
                    canvas.drawRect(x - 3 * density, Math.min(y, baseY), x + 3 * density, Math.max(y, baseY), mPaint);
                } else if (set instanceof IScatterDataSet) {
                    mPaint.setStyle(Paint.Style.FILL);
                    // Every scatter set is drawn as circles here; the library draws the shape
                    // chosen for the set.
                    canvas.drawCircle(x, y, ((IScatterDataSet) set).getScatterShapeSize() * density / 2f, mPaint);
                } else if (i > 0) {
                    // Lines use a fixed 2 dp stroke and no circles at the points; the library
                    // takes the width from the line set and draws point circles by default.
                    mPaint.setStrokeWidth(2 * density);
                    canvas.drawLine(lastX, lastY, x, y, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, s, e, i, x, y, density);
                }
                lastX = x;
                lastY = y;
            }
        }
        drawLabels(canvas, density, w, h);
    }

    private void drawValue(Canvas canvas, IDataSet<? extends Entry> set, int setIndex, Entry e, int i, float x, float y, float density) {
        IValueFormatter formatter = set.getValueFormatter();
        String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, setIndex, mViewPortHandler) : String.valueOf(e.getY());
        mPaint.setColor(set.getValueTextColor(i));
        mPaint.setTextSize(set.getValueTextSize() * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Values sit 2 dp above the point for every kind of set, so BarChart's
        // draw-value-above-bar flag has no effect here, unlike in the library.
        canvas.drawText(text, x, y - 2 * density, mPaint);
    }

    private void drawLabels(Canvas canvas, float density, float w, float h) {
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize() * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < mXAxis.mEntryCount; i++) {
                // X labels always run along the bottom edge; the library places them by the axis's
                // position, which is TOP by default.
                canvas.drawText(mXAxis.getFormattedLabel(i), toPixelX(mXAxis.mEntries[i], w), h - 2 * density, mPaint);
            }
        }
        YAxis[] axes = {mAxisLeft, mAxisRight};
        for (YAxis axis : axes) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis == mAxisLeft;
            mPaint.setColor(axis.getTextColor());
            mPaint.setTextSize(axis.getTextSize() * density);
            mPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
            for (int i = 0; i < axis.mEntryCount; i++) {
                canvas.drawText(axis.getFormattedLabel(i), left ? 0 : w, toPixelY(axis, axis.mEntries[i], h), mPaint);
            }
        }
    }

    private float toPixelX(float x, float w) {
        float range = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        // Points map onto the whole view width with no room kept for labels; the library draws
        // inside a content area inset from the edges.
        return range == 0 ? w / 2f : (x - mXAxis.getAxisMinimum()) / range * w;
    }

    private float toPixelY(YAxis axis, float y, float h) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        float part = range == 0 ? 0.5f : (y - axis.getAxisMinimum()) / range;
        return axis.isInverted() ? part * h : h - part * h;
    }
}
