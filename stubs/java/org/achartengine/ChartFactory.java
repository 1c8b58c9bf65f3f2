/* Stand-in for AChartEngine (not served by any registry): see GraphicalView. */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    /** format: a date pattern for the x labels; null gives the default short date. */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, null, null, format);
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new GraphicalView(context, null, null, dataset, renderer, null);
    }
}
