// Stand-in for MPAndroidChart's line chart (com.github.mikephil.charting, old API), not the
// library itself: it keeps the data it is given and draws each data set as a line of its colour
// through its entries, x by the entry's index over the x labels, y by value from 0 at the bottom
// up to the largest value at the top, with each set's label written above in its colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase {
    private LineData mData;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getLegend().getTextSize(),
                getResources().getDisplayMetrics());
        float margin = textSize;
        float left = margin;
        float top = 2 * margin;
        float right = getWidth() - margin;
        float bottom = getHeight() - margin;
        drawBorder(canvas, left, top, right, bottom);
        if (mData == null) {
            return;
        }

        float maxValue = 1f;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                maxValue = Math.max(maxValue, entry.getVal());
            }
        }
        float xStep = (right - left) / Math.max(1, mData.getXVals().size() - 1);
        float yScale = (bottom - top) / maxValue;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        float labelX = left;
        for (LineDataSet set : mData.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawText(set.getLabel(), labelX, textSize, paint);
            labelX += paint.measureText(set.getLabel()) + margin;

            float previousX = 0;
            float previousY = 0;
            for (int i = 0; i < set.getEntries().size(); i++) {
                Entry entry = set.getEntries().get(i);
                float x = left + entry.getXIndex() * xStep;
                float y = bottom - entry.getVal() * yScale;
                if (i > 0) {
                    canvas.drawLine(previousX, previousY, x, y, paint);
                }
                previousX = x;
                previousY = y;
            }

            paint.setColor(set.getCircleColor());
            for (Entry entry : set.getEntries()) {
                canvas.drawCircle(left + entry.getXIndex() * xStep, bottom - entry.getVal() * yScale,
                        set.getCircleSize() * getResources().getDisplayMetrics().density, paint);
            }
        }
    }
}
