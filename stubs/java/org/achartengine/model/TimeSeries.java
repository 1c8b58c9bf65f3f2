/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    private final String mTitle;
    private final List<double[]> mPoints = new ArrayList<>();

    public TimeSeries(String title) {
        mTitle = title;
    }

    public synchronized void add(Date x, double y) {
        mPoints.add(new double[]{x.getTime(), y});
    }

    public String getTitle() {
        return mTitle;
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }
}
