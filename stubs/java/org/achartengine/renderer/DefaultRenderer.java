/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private boolean mShowLegend = true;

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    /** The renderer for series (or slice) index, or null if none was added for it. */
    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return index < mRenderers.size() ? mRenderers.get(index) : null;
    }
}
