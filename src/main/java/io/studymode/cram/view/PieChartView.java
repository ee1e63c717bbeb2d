/*
 * Builds an AChartEngine pie chart with two slices comparing correct and wrong counts. Values,
 * colours and labels share index order, so slice 0 is green for correct and slice 1 is blue for
 * wrong. Labels and legend are hidden, so only colour tells the slices apart. Each call returns a
 * new GraphicalView that the caller must attach.
 */
package io.studymode.cram.view;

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

    public static GraphicalView getNewInstance(Context context, int correctNum, int wrongNum) {

        int colors[] = {COLOR_GREEN, COLOR_BLUE};
        int value[] = {correctNum, wrongNum};

        String label[] = new String[] {"Right", "Wrong"};

        DefaultRenderer chartRenderer = new DefaultRenderer();
        chartRenderer.setStartAngle(-90f);
        chartRenderer.setScale(1.4f);
        chartRenderer.setPanEnabled(false);

        final CategorySeries category = new CategorySeries("Chart");

        // One renderer is added per slice in the same loop, so renderer i colours value i;
        // reordering either array would swap the colours.
        for(int i=0; i< label.length; i++) {
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            category.add(label[i], value[i]);
            renderer.setColor(colors[i]);
            chartRenderer.addSeriesRenderer(renderer);
        }

        chartRenderer.setShowLabels(false);
        chartRenderer.setShowLegend(false);

        return ChartFactory.getPieChartView(context, category, chartRenderer);
    }
}
