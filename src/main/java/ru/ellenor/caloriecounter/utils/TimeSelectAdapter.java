package ru.ellenor.caloriecounter.utils;

import java.util.Locale;

/**
 * One row per hour from firstHour to lastHour inclusive; position p is hour firstHour + p.
 */
public class TimeSelectAdapter extends SimpleSpinnerAdapter
{
	private final int mFirstHour;
	private final int mLastHour;

	public TimeSelectAdapter(int firstHour, int lastHour)
	{
		mFirstHour = firstHour;
		mLastHour = lastHour;
	}

	@Override
	public int getCount()
	{
		return mLastHour - mFirstHour + 1;
	}

	@Override
	public String itemText(int position)
	{
		return String.format(Locale.US, "%02d:00", mFirstHour + position);
	}
}
