// Stand-in for MPAndroidChart's line series (com.github.mikephil.charting, old API), not the
// library itself. It keeps the looks it is given; LineChart draws the line in its colour and width,
// with a dot of the circle colour and size at each entry (the fill colour is kept, not drawn).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.GRAY;
    private float mLineWidth = 1f;
    private int mCircleColor = Color.GRAY;
    private float mCircleSize;
    private int mFillColor = Color.GRAY;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int circleColor) {
        mCircleColor = circleColor;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setCircleSize(float circleSize) {
        mCircleSize = circleSize;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
    }
}
