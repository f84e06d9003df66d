// Stand-in for MPAndroidChart's YAxis (not served by the registry): a left or right value axis
// that also keeps inversion, zero line and top space; the top space (a percent of the data
// range) is added when the range is computed.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private static final float SPACE_BOTTOM = 10f;

    private final AxisDependency dependency;
    private boolean inverted;
    private boolean drawZeroLine;
    private float spaceTop = 10f;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    /** Percent of the data range left free above the largest value. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        float min = customAxisMin ? axisMinimum : dataMin - range * SPACE_BOTTOM / 100f;
        float max = customAxisMax ? axisMaximum : dataMax + range * spaceTop / 100f;
        setRange(min, max);
    }
}
