// Stand-in for MPAndroidChart's legend (com.github.mikephil.charting, old API), not the library
// itself. It keeps what it is given; the stand-in chart writes each line's label in the
// line's colour at this text size.
package com.github.mikephil.charting.utils;

public class Legend {
    private int mTextColor;
    private float mTextSize = 12f;
    private float mFormSize;

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public void setFormSize(float formSize) {
        mFormSize = formSize;
    }
}
