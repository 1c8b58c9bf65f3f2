/*
 * Keeps dated numeric targets of an integer type in a synced SQLite table, each row with a
 * millisecond timestamp. save soft-deletes every live row on the same day as this record's
 * timestamp, then inserts the record and asks SyncEngine to sync the table. getLastTarget returns
 * the newest live row of a type, built through the Cursor constructor, which depends on the
 * table's column order.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class TargetRecord extends SyncRecord
{
	private static final String TABLE_TARGETS = "targets";
	private static final String TARGET_TYPE = "type";
	private static final String TARGET_VALUE = "value";

	/**
	 * Defaults to the creation time; save uses it to pick which day's rows it replaces.
	 */
	protected Date	  mTimestamp;
	protected float	 mValue;
	protected int		mType;

	/**
	 * Stays 0 until it is read from a cursor or set by a successful save.
	 */
	private long	  mId;

	public TargetRecord()
	{
		mTimestamp = Calendar.getInstance().getTime();
	}

	/**
	 * Reads columns by position (_id, timestamp, type, value), so the cursor must return them in
	 * table order, as a query with a null projection does.
	 */
	public TargetRecord(Cursor c)
	{
		setID(c.getLong(0));
		// Timestamps are stored as Date.getTime() milliseconds.
		setTimestamp(new Date(c.getLong(1)));
		setType(c.getInt(2));
		setValue(c.getFloat(3));
	}

	public long getID()
	{
		return mId;
	}

	public void setID(long data)
	{
		mId = data;
	}

	public Date getTimestamp()
	{
		return mTimestamp;
	}

	public void setTimestamp(Date data)
	{
		mTimestamp = data;
	}

	public float getValue()
	{
		return mValue;
	}

	public void setValue(float data)
	{
		mValue = data;
	}

	public int getType()
	{
		return mType;
	}

	public void setType(int data)
	{
		mType = data;
	}

	private static final String CREATE_TARGETS = "CREATE TABLE IF NOT EXISTS " + TABLE_TARGETS + "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "timestamp INTEGER NOT NULL, "
			+ TARGET_TYPE + " INT NOT NULL, "
			+ TARGET_VALUE + " FLOAT NOT NULL, "
			+ "new INT NOT NULL DEFAULT 0, "
			+ "last_update INT NOT NULL DEFAULT 0, "
			+ "synchronized INT NOT NULL DEFAULT 0, "
			+ "deleted INT NOT NULL DEFAULT 0"
			+ " );";

	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TARGETS);
	}

	public static TargetRecord getLastTarget(int type)
	{
		SQLiteDatabase db = History.getInstance().getDatabase();
		// type is an int, so concatenating it yields plain SQL; rows flagged as deleted are
		// skipped, and newest-first ordering means the first row is the latest target.
		Cursor c = db.query(TargetRecord.getTableName(), null,
						"deleted = 0 AND " + TARGET_TYPE + " = " + type, null,
						null, null, "timestamp DESC");
		c.moveToFirst();
		if (c.isAfterLast() == false)
		{
			TargetRecord rec = new TargetRecord(c);
			c.close();
			return rec;
		}
		else
		{
			c.close();
			return null;
		}
	}

	public boolean save()
	{
		ContentValues cv;
		Calendar cal;

		// Mark target records for that day as deleted
		cal = Calendar.getInstance();
		cal.setTime(getTimestamp());
		cv = new ContentValues();
		markUnsync(cv);
		cv.put("deleted", 1);
		// Both bounds are inclusive and the clause has no type filter, so live rows of every type
		// on that day are flagged as deleted.
		String whereClause = "deleted = 0 AND timestamp >= ? AND timestamp <= ?";
		History.getInstance().getDatabase().update(getTableName(), cv, whereClause,
						new String[] { "" + History.getStartTime(cal).getTime(),
										"" + History.getEndTime(cal).getTime() });

		// Add new record
		cv = new ContentValues();
		cv.put("timestamp", getTimestamp().getTime());
		cv.put(TARGET_TYPE, getType());
		cv.put(TARGET_VALUE, getValue());
		markUnsync(cv);
		cv.put("new", 1);
		long id = History.getInstance().getDatabase().insert(getTableName(), null, cv);
		boolean wasAdded = false;
		// insert returns -1 on failure; only a real row id is stored, and only then is sync
		// requested.
		if (id != -1)
		{
			setID(id);
			wasAdded = true;
			SyncEngine se = SyncEngine.getInstance();
			se.requestSync(TABLE_TARGETS);
		}
		return wasAdded;
	}

	@Override
	public String tableName()
	{
		return getTableName();
	}

	public static String getTableName()
	{
		return TABLE_TARGETS;
	}

	@Override
	public String[] syncColumns()
	{
		return new String[] { "timestamp", TARGET_TYPE, TARGET_VALUE };
	}

	public static void clear()
	{
		// Physically removes every row, including soft-deleted ones and ones not yet synced.
		History.getInstance().getDatabase().delete(getTableName(), null, null);
	}
}
