package ru.ellenor.caloriecounter;

import ru.ellenor.caloriecounter.utils.SimpleSpinnerAdapter;

/**
 * Reminder mode spinner adapter: 0 meals and daily, 1 daily only, 2 none.
 * getItem returns the position as Integer, which is also the stored value.
 */
public class NotificationSelectAdapter extends SimpleSpinnerAdapter {

    private static final int[] NAMES = {
            R.string.notify_mode_all, R.string.notify_mode_daily, R.string.notify_mode_none };

    public int getCount() {
        return NAMES.length;
    }

    public String itemText(int position) {
        return WeightApp.getInstance().getString(NAMES[position]);
    }
}
