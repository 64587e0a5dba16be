// Stand-in for MPAndroidChart's line chart data (com.github.mikephil.charting, old API), not the
// library itself.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> mXVals;
    private final List<LineDataSet> mDataSets;

    /**
     * xVals label the x positions 0, 1, 2, ...; their count is the width of the chart.
     */
    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
