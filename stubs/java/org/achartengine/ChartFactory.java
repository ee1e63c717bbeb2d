package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Stand-in for the charting library's factory: only the pie chart view.
 */
public class ChartFactory {

    public static GraphicalView getPieChartView(Context context, CategorySeries series,
                                                DefaultRenderer renderer) {
        return new GraphicalView(context, series, renderer);
    }
}
