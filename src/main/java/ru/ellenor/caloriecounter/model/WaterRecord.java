/*
 * Computes per-day water totals from the meal log by summing each food's water share across dish
 * items, rather than reading a table of its own.
 */
package ru.ellenor.caloriecounter.model;

import android.database.Cursor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.utils.Utils;

public class WaterRecord implements Record
{
	protected Date mTimestamp;

	protected float mValue;

	public WaterRecord()
	{
		mTimestamp = Calendar.getInstance().getTime();
	}

	@Override
	public Date getTimestamp()
	{
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		mTimestamp = timestamp;
	}

	public float getValue()
	{
		return mValue;
	}

	public void setValue(float value)
	{
		mValue = value;
	}

	public static List<WaterRecord> getWaterRecords(Calendar date1, Calendar date2)
	{

		List<WaterRecord> result = new ArrayList<WaterRecord>();

		// The offset, multiplied by 3600000 ms, shifts timestamps before integer division by the
		// number of milliseconds in a day, so rows group by local day. With a 3-hour offset, 22:00
		// UTC falls on the next day number. Planned and deleted items are excluded, and because
		// the filters test the joined columns, dishes with no matching items drop out too.
		String query = "SELECT (dishs.timestamp + " + Utils.timezoneOffset() * 60 * 60 * 1000L
				+ ") / " + 24 * 60 * 60 * 1000 + " AS day, SUM(foods.water * dishitems.size / 100000) AS water"
				+ " FROM dishs LEFT JOIN dishitems ON dishs._id=dishitems.dishid"
				+ " LEFT JOIN foods ON foods._id=dishitems.foodid"
				+ " WHERE dishs.deleted=0"
				+ " AND dishitems.deleted=0"
				+ " and foods.deleted=0"
				+ " AND  dishitems.planned=0"
				+ " AND dishs.timestamp >= " + History.getStartTime(date1).getTime() + " AND "
				+ "dishs.timestamp <= " + History.getEndTime(date2).getTime() + " GROUP BY day ORDER BY day";

		Cursor c = History.getInstance().getDatabase().rawQuery(query, null);

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		{
			WaterRecord record = new WaterRecord();
			// Turns the day number back into milliseconds at local midnight by undoing the
			// timezone offset.
			record.setTimestamp(new Timestamp(c.getLong(0) * 24 * 60 * 60 * 1000
					- Utils.timezoneOffset() * 60 * 60 * 1000L));
			record.setValue(c.getFloat(1));

			result.add(record);
		}

		c.close();

		return result;
	}
}
