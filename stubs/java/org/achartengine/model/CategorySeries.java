/* Stand-in for AChartEngine (not served by any registry): see org.achartengine.GraphicalView. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final List<String> mCategories = new ArrayList<>();
    private final List<Double> mValues = new ArrayList<>();

    /**
     * The title is ignored here, whereas AChartEngine's CategorySeries keeps it for getTitle.
     */
    public CategorySeries(String title) {
    }

    public synchronized void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    public synchronized int getItemCount() {
        return mValues.size();
    }

    public synchronized String getCategory(int index) {
        return mCategories.get(index);
    }

    public synchronized double getValue(int index) {
        return mValues.get(index);
    }
}
