package ru.ellenor.caloriecounter;

import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.utils.SimpleSpinnerAdapter;

/**
 * Units spinner adapter (metric, pounds/feet).
 * getItem returns the position as Integer, which is also the stored value.
 */
public class UnitsSelectAdapter extends SimpleSpinnerAdapter {

    public int getCount() {
        return Units.getCount();
    }

    public String itemText(int position) {
        return WeightApp.getInstance().getString(Units.getResourceId(position));
    }
}
