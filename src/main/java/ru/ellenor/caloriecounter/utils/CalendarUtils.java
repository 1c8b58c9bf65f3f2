package ru.ellenor.caloriecounter.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic on Calendar objects; subDays and incDay change the given calendar.
 */
public class CalendarUtils
{
	public static Calendar create(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public static void subDays(Calendar c, int days)
	{
		c.add(Calendar.DAY_OF_YEAR, -days);
	}

	public static void incDay(Calendar c)
	{
		c.add(Calendar.DAY_OF_YEAR, 1);
	}

	/**
	 * Calendar days from one date to the other, ignoring the time of day; positive when "to" is
	 * later.
	 */
	public static int daysBeetwen(Calendar from, Calendar to)
	{
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) to.clone();
		start.set(Calendar.HOUR_OF_DAY, 12);
		end.set(Calendar.HOUR_OF_DAY, 12);
		start.set(Calendar.MINUTE, 0);
		end.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		end.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.MILLISECOND, 0);

		// Noon to noon keeps a daylight saving hour from shifting the count.
		return (int) Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
	}
}
