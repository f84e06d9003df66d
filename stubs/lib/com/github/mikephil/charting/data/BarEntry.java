// Stand-in for MPAndroidChart's BarEntry (chart data, not served by the registry): a bar, plain or
// stacked; a stacked bar keeps its values and its y is their sum.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    /** A stacked bar's y is the sum of its values, read now, so later changes to them count. */
    @Override
    public float getY() {
        return yVals != null ? sum(yVals) : super.getY();
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }
}
