// Stand-in for MPAndroidChart's Entry (chart data, not served by the registry): one point, kept
// as given, with x and y read back through getX() and getY().
package com.github.mikephil.charting.data;

public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + getX() + " y: " + getY();
    }
}
