package ru.ellenor.caloriecounter;

import ru.ellenor.caloriecounter.model.Lifeway;
import ru.ellenor.caloriecounter.utils.SimpleSpinnerAdapter;

/**
 * Lifeway spinner adapter.
 * getItem returns the position as Integer, which is also the stored value.
 */
public class LifewaySelectAdapter extends SimpleSpinnerAdapter {

    public int getCount() {
        return Lifeway.getCount();
    }

    public String itemText(int position) {
        return WeightApp.getInstance().getString(Lifeway.getResourceId(position));
    }
}
