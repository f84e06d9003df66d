// Stand-in for MPAndroidChart's ScatterDataSet (not served by the registry): dot entries with the
// shape settings kept as given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

/**
 * Keeps the dot shape and its size and hole settings exactly as set, beside the entries held by
 * DataSet.
 */
public class ScatterDataSet extends DataSet<Entry> implements IScatterDataSet {

    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.SQUARE;
    private float shapeSize = 15f;
    private float shapeHoleRadius;
    private int shapeHoleColor = -1;

    public ScatterDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.shape = shape;
    }

    @Override
    public ScatterChart.ScatterShape getScatterShape() {
        return shape;
    }

    public void setScatterShapeSize(float size) {
        shapeSize = size;
    }

    @Override
    public float getScatterShapeSize() {
        return shapeSize;
    }

    public void setScatterShapeHoleRadius(float radius) {
        shapeHoleRadius = radius;
    }

    public float getScatterShapeHoleRadius() {
        return shapeHoleRadius;
    }

    public void setScatterShapeHoleColor(int color) {
        shapeHoleColor = color;
    }

    public int getScatterShapeHoleColor() {
        return shapeHoleColor;
    }
}
