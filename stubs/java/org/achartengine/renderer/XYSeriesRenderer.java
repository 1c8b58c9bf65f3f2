/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView.
 * Points are always drawn as circles (the only PointStyle). */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private boolean mFillPoints;

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }
}
