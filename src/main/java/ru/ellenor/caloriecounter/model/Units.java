/*
 * Numbers the two measurement systems and maps each one to its display string.
 */
package ru.ellenor.caloriecounter.model;

import ru.ellenor.caloriecounter.R;

public class Units
{
	public static int METRIC = 0;
	public static int POUNDS_FEETS = 1;

	public static int getCount()
	{
		return POUNDS_FEETS + 1;
	}

	/**
	 * Unknown ids return -1 instead of a resource.
	 */
	static public int getResourceId(int id)
	{
		if (id == METRIC)
			return R.string.units_metric;

		if (id == POUNDS_FEETS)
			return R.string.units_pounds;

		return -1;
	}
}
