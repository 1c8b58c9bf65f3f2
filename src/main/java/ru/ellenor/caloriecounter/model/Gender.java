package ru.ellenor.caloriecounter.model;

import ru.ellenor.caloriecounter.R;

/**
 * Defines user gender
 */
public class Gender {
    /**
     * Number of this enum variable
     */
    public static int MALE = 0;
    public static int FEMALE = 1;
    public static int ALL = 2;

    /**
     * Returns string resource for choosen value
     * @param value choosen value
     * @return string resource for choosen value
     */
    public static int getResourceId(int value) {
        // ALL or any other value yields -1, which is not a valid resource ID.
        if (value == MALE)
            return R.string.gender_male;

        if (value == FEMALE)
            return R.string.gender_female;

        return -1;
    }

    /**
     * Returns number of items
     * @return number of items
     */
    public static int getCount() {
        // Counts only MALE and FEMALE; ALL is excluded.
        return 2;
    }
}
