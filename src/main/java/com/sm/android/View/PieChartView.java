/*
 * Builds an AChartEngine pie chart with two slices, Right in green and Wrong in blue, sized by the
 * two counts passed in.
 */
package com.sm.android.View;

import android.content.Context;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChartView {
    public static final int COLOR_GREEN = Color.parseColor("#82bd3f");
    public static final int COLOR_BLUE = Color.parseColor("#042f4f");

    public static GraphicalView getNewInstance(Context context, int rightNum, int wrongNum) {

        int[] colors = new int[]{COLOR_GREEN, COLOR_BLUE};
        int[] values = new int[]{rightNum, wrongNum};
        String[] valueString = new String[]{"Right", "Wrong"};
        DefaultRenderer mRenderer = new DefaultRenderer();
        SimpleSeriesRenderer r;
        // A start angle of -90 degrees makes the first slice, Right, begin at the top of the
        // circle.
        mRenderer.setStartAngle(-90);
        mRenderer.setScale(1.4f);
        mRenderer.setPanEnabled(false);

        CategorySeries mSeries = new CategorySeries("Chart");
        // The colour, value and name arrays share index order, so slice i gets colors[i]. One
        // renderer per slice is added in the same order as the series entries.
        for (int i = 0; i < 2; i++) {
            r = new SimpleSeriesRenderer();
            mSeries.add(valueString[i], values[i]);
            r.setColor(colors[i]);

            mRenderer.addSeriesRenderer(r);
        }
        // Labels and legend are hidden; RoundResultView shows the numbers in its own text views.
        mRenderer.setShowLabels(false);
        mRenderer.setShowLegend(false);

        return ChartFactory.getPieChartView(context, mSeries, mRenderer);
    }
}
