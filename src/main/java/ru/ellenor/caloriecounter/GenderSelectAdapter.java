package ru.ellenor.caloriecounter;

import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.utils.SimpleSpinnerAdapter;

/**
 * Gender spinner adapter (male, female).
 * getItem returns the position as Integer, which is also the stored value.
 */
public class GenderSelectAdapter extends SimpleSpinnerAdapter {

    public int getCount() {
        return Gender.getCount();
    }

    public String itemText(int position) {
        return WeightApp.getInstance().getString(Gender.getResourceId(position));
    }
}
