/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> mSeries = new ArrayList<>();

    /**
     * This dataset takes only TimeSeries, whereas AChartEngine's takes any XYSeries.
     */
    public synchronized void addSeries(TimeSeries series) {
        mSeries.add(series);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized TimeSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
