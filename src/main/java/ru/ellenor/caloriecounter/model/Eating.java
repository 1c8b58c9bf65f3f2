/*
 * Numbers the six meal slots stored in a dish's eating column and maps each one to its display
 * string resource.
 */
package ru.ellenor.caloriecounter.model;

import ru.ellenor.caloriecounter.R;

public class Eating
{
	public final static int BREAKFAST       = 0;
	public final static int LUNCH           = 1;
	public final static int DINNER          = 2;
	public final static int AFTERNOON_SNACK = 3;
	public final static int SUPPER          = 4;
	public final static int OTHER           = 5;

	public final static int EATING_COUNT    = 6;
	
	static public int getCount()
	{
		return EATING_COUNT;
	}

    /**
     * Any other value, such as the -1 used for favourite dishes, returns -1 instead of a resource
     * ID.
     */
    static public int getResourceId(int eating)
    {
        switch (eating)
        {
            case BREAKFAST:
                return R.string.eating_breakfast;
            case LUNCH:
                return R.string.eating_lunch;
            case DINNER:
                return R.string.eating_dinner;
            case AFTERNOON_SNACK:
                return R.string.eating_afternoon_snack;
            case SUPPER:
                return R.string.eating_supper;
            case OTHER:
                return R.string.eating_other;
            default:
                return -1;
        }
    }
}
