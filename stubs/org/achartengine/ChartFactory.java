// Stand-in for AChartEngine's org.achartengine.ChartFactory. AChartEngine is served by no registry
// this project can reach, so this class takes its place under the same name. It builds the one
// chart ChartActivity asks for: a pie view of a category series.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    /** Slice i of the pie is item i of the series, drawn with series renderer i. */
    public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
        return new GraphicalView(context, series, renderer);
    }
}
