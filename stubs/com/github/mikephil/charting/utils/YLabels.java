// Stand-in for MPAndroidChart's y-axis labels (com.github.mikephil.charting, old API), not the
// library itself. It keeps what it is given; the stand-in chart draws no labels.
package com.github.mikephil.charting.utils;

public class YLabels {
    private int mTextColor;
    private int mLabelCount;

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setLabelCount(int labelCount) {
        mLabelCount = labelCount;
    }
}
