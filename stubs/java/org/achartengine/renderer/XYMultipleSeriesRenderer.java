/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView.
 * Axis and chart titles are never set by the app, so their text sizes are accepted and unused. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    public float legendTextSize = 12;
    public float pointSize = 3;
    public int[] margins = {20, 30, 10, 20};
    public int axesColor = Color.LTGRAY;
    public int xLabelsColor = Color.LTGRAY;
    public int yLabelsColor = Color.LTGRAY;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public float yLabelsPadding;
    public boolean applyBackgroundColor;
    public int backgroundColor = Color.BLACK;
    public int marginsColor = Color.TRANSPARENT;
    public boolean showGrid;
    public int gridColor = Color.argb(75, 200, 200, 200);

    public void setAxisTitleTextSize(float size) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    /** top, left, bottom, right */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /**
     * The scale argument is ignored and one colour serves all y labels, whereas AChartEngine keeps
     * a separate y label colour for each scale.
     */
    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }
}
