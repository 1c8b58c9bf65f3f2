/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView. */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
