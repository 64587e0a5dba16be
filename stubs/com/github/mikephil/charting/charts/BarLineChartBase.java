// Stand-in for MPAndroidChart's base of line and bar charts (com.github.mikephil.charting, old
// API), not the library itself: a plain View that keeps the chart's settings. Of them, the border
// is drawn (sides, colour); grid, value and description settings are kept, not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.YLabels;

public abstract class BarLineChartBase extends View {
    public enum BorderPosition {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private final YLabels mYLabels = new YLabels();
    private final Legend mLegend = new Legend();
    private boolean mDrawYValues = true;
    private boolean mDrawXLabels = true;
    private boolean mDrawGridBackground = true;
    private boolean mDrawVerticalGrid = true;
    private int mGridColor = Color.GRAY;
    private float mGridWidth = 1f;
    private String mDescription = "";
    private boolean mDrawBorder;
    private int mBorderColor = Color.BLACK;
    private BorderPosition[] mBorderPositions = {BorderPosition.BOTTOM};

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDrawYValues(boolean drawYValues) {
        mDrawYValues = drawYValues;
    }

    public void setDrawXLabels(boolean drawXLabels) {
        mDrawXLabels = drawXLabels;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        mDrawGridBackground = drawGridBackground;
    }

    public void setDrawVerticalGrid(boolean drawVerticalGrid) {
        mDrawVerticalGrid = drawVerticalGrid;
    }

    public void setGridColor(int gridColor) {
        mGridColor = gridColor;
    }

    public void setGridWidth(float gridWidth) {
        mGridWidth = gridWidth;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDrawBorder(boolean drawBorder) {
        mDrawBorder = drawBorder;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    public void setBorderPositions(BorderPosition[] borderPositions) {
        mBorderPositions = borderPositions;
        invalidate();
    }

    /**
     * The stand-in does not animate: it draws the whole chart at once.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /**
     * Draws the border on its sides of the area from left, top to right, bottom.
     */
    protected void drawBorder(Canvas canvas, float left, float top, float right, float bottom) {
        if (!mDrawBorder) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mBorderColor);
        for (BorderPosition position : mBorderPositions) {
            switch (position) {
                case LEFT:
                    canvas.drawLine(left, top, left, bottom, paint);
                    break;
                case RIGHT:
                    canvas.drawLine(right, top, right, bottom, paint);
                    break;
                case TOP:
                    canvas.drawLine(left, top, right, top, paint);
                    break;
                case BOTTOM:
                    canvas.drawLine(left, bottom, right, bottom, paint);
                    break;
            }
        }
    }
}
