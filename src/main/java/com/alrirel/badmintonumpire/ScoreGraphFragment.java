/*
 * Shows a line chart of how the two teams' scores moved, one line per team. The data arrives
 * through setDetails and is read only when onCreateView calls drawGraph, so setDetails has to be
 * called before the view is created. If any of the four values is still null, the chart is left
 * without data. Each Entry list becomes one styled data set, and the x values are simply the index
 * numbers of the left list.
 */
package com.alrirel.badmintonumpire;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class ScoreGraphFragment extends Fragment {
  LineChart mChart;
  ArrayList<Entry> mLeftPlayerScores;
  ArrayList<Entry> mRightPlayerScores;
  String mLeftTeamName;
  String mRightTeamName;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.score_graph_fragment, container, false);
    mChart = (LineChart) view.findViewById(R.id.chart);
    drawGraph();
    return view;
  }

  /**
   * Stores the references as given; nothing is redrawn here, so values set after the view exists
   * only take effect on the next onCreateView.
   */
  public void setDetails(ArrayList<Entry> leftPlayerScores, ArrayList<Entry> rightPlayerScores,
                         String leftTeamName, String rightTeamName) {
    mLeftPlayerScores = leftPlayerScores;
    mRightPlayerScores = rightPlayerScores;
    mLeftTeamName = leftTeamName;
    mRightTeamName = rightTeamName;
  }

  private void drawGraph() {
    // LineDataSet needs each list and name, so a single missing value stops drawing before the
    // chart is touched.
    if (mLeftPlayerScores == null || mRightPlayerScores == null ||
        mLeftTeamName == null || mRightTeamName == null) {
      return;
    }

    LineDataSet setLeft = new LineDataSet(mLeftPlayerScores, mLeftTeamName);
    LineDataSet setRight = new LineDataSet(mRightPlayerScores, mRightTeamName);
    setLeft.setLineWidth(2f);
    setRight.setLineWidth(2f);
    setLeft.setCircleSize(3f);
    setRight.setCircleSize(3f);
    setLeft.setColor(Color.parseColor("#16A5D7"));
    setRight.setColor(Color.parseColor("#FF4444"));
    setLeft.setCircleColor(Color.parseColor("#16A5D7"));
    setRight.setCircleColor(Color.parseColor("#FF4444"));
    setLeft.setFillColor(Color.parseColor("#16A5D7"));
    setRight.setFillColor(Color.parseColor("#FF4444"));
    ArrayList<LineDataSet> dataSets = new ArrayList<>();
    dataSets.add(setLeft);
    dataSets.add(setRight);

    ArrayList<String> labels = new ArrayList<>();
    // Builds one label per left entry, so four entries give "0", "1", "2" and "3". The labels are
    // hidden by setDrawXLabels(false), but LineData still takes them as its x values.
    for (int i = 0; i < mLeftPlayerScores.size(); i++) {
      labels.add(Integer.toString(i));
    }

    mChart.setDrawYValues(false);
    mChart.setGridColor(Color.parseColor("#6D6D6D"));
    mChart.setGridWidth(1.5f);
    mChart.setDrawBorder(true);
    mChart.setBorderColor(Color.parseColor("#6D6D6D"));
    mChart.setBackgroundColor(Color.parseColor("#000000"));
    mChart.setDrawGridBackground(false);
    mChart.setDrawVerticalGrid(false);
    mChart.setDescription("");
    mChart.setDrawXLabels(false);
    mChart.setBorderPositions(new BarLineChartBase.BorderPosition[]{BarLineChartBase.BorderPosition.BOTTOM,
        BarLineChartBase.BorderPosition.LEFT});
    mChart.setData(new LineData(labels, dataSets));
    mChart.getYLabels().setTextColor(Color.parseColor("#9D9D9D"));
    mChart.getYLabels().setLabelCount(15);
    mChart.getLegend().setTextColor(Color.parseColor("#9D9D9D"));
    mChart.getLegend().setTextSize(15f);
    mChart.getLegend().setFormSize(10f);
    // Animates the lines along the x-axis over 800 milliseconds.
    mChart.animateX(800);
  }
}
