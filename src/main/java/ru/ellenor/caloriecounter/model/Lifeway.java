package ru.ellenor.caloriecounter.model;

import ru.ellenor.caloriecounter.R;

/**
 * Defines user lifeway
 */
public class Lifeway {
    /**
     * Number of this enum variable
     */
    public static int INACTIVE = 0;
    public static int ACTIVE = 1;
    public static int ATHLETIC = 2;
    public static int HARD_WORK = 3;

    /**
     * Returns string resource for choosen value
     * @param value choosen value
     * @return string resource for choosen value
     */
    public static int getResourceId(int value) {
        if (value == INACTIVE)
            return R.string.lifeway_inactive;

        if (value == ACTIVE)
            return R.string.lifeway_active;

        if (value == ATHLETIC)
            return R.string.lifeway_athletic;

        if (value == HARD_WORK)
            return R.string.lifeway_hard_work;

        return -1;
    }

    /**
     * Returns k-value for current lifeway
     * @param value lifeway
     * @return k-value
     */
    public static float getK(int value) {
        // Activity multiplier that grows with activity level. An unknown value returns 1, which
        // leaves the multiplied amount unchanged.
        if (value == INACTIVE)
            return 1.2f;

        if (value == ACTIVE)
            return 1.375f;

        if (value == ATHLETIC)
            return 1.55f;

        if (value == HARD_WORK)
            return 1.725f;

        return 1;
    }

    /**
     * Returns number of items
     * @return number of items
     */
    public static int getCount() {
        // Matches the four values INACTIVE to HARD_WORK.
        return 4;
    }
}
