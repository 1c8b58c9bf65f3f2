/*
 * Holds one logged or planned training session and stores it as a row of the SQLite trainings
 * table, alongside the new, last_update, synchronized and deleted columns that sync relies on.
 * getTrainingRecords reads rows back through the cursor constructor, whose column positions must
 * match that query's columns array. add, update and delete write through the shared History
 * database, call markUnsync on the values, and then ask SyncEngine to sync the table. Deleting
 * only sets deleted = 1, so the read query filters on deleted = 0 to hide those rows.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class TrainingRecord extends SyncRecord
{
	/**
	 * Each ALTER adds one column and can run only on a table that lacks it, because SQLite rejects
	 * adding a column that already exists.
	 */
	private static final String ALTER_TRAININGS_ADD_MULTIPLIER = "ALTER TABLE trainings ADD multiplier FLOAT NOT NULL DEFAULT 1.0";
	
	private static final String ALTER_TRAININGS_ADD_ALT_UNITS = "ALTER TABLE trainings ADD COLUMN alt_units INTEGER DEFAULT 0";

	private static final String ALTER_TRAININGS_ADD_PLANNED = "ALTER TABLE trainings ADD COLUMN planned INTEGER DEFAULT 0";

	/**
	 * A table created from this statement already has the multiplier, planned and alt_units
	 * columns, so the ALTER statements apply only to tables without them.
	 */
	private static final String CREATE_TRAININGS = "CREATE TABLE IF NOT EXISTS trainings"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " timestamp INTEGER NOT NULL," + " trainingid INTEGER NOT NULL,"
			+ " size INTEGER NOT NULL," + " multiplier FLOAT NOT NULL DEFAULT 1.0,"+" new INT NOT NULL DEFAULT 0,"+" last_update INT NOT NULL DEFAULT 0,"+
			" synchronized INT NOT NULL DEFAULT 0,"+" deleted INT NOT NULL DEFAULT 0 , planned INTEGER DEFAULT 0, alt_units INTEGER DEFAULT 0);";

	private static final String TABLE_TRAININGS = "trainings";
	private static final String TRAINING_TRAININGID = "trainingid";
	private static final String TRAINING_SIZE = "size";
	private static final String TRAINING_MULTIPLIER = "multiplier";
	private static final String TRAINING_ALT_UNITS = "alt_units";
	private static final String TRAINING_PLANNED = "planned";
	
	/**
	 * Values of the planned column: removeAutoPlanned soft-deletes only rows with 1, while
	 * removePlanned and the withoutPlanned read treat any non-zero value as planned.
	 */
	public static final int NOT_PLANNED = 0;
	public static final int AUTO_PLANNED = 1;
	public static final int USER_PLANNED = 2;

	private int mPlanned;
	
	/**
	 * Stays -1 until add stores the generated row id; update and delete match rows on this value.
	 */
	private long mID = -1;

	/**
	 * Stored in the size column and scaled against the training's energy interval in getEnergy.
	 */
	private int mDuration = 1;
	
	private float mMultiplier = 1;

	private boolean mAltUnits = false;
	
	private Date mTimestamp;

	private Training mTraining;

	public TrainingRecord()
	{
		mTimestamp = Calendar.getInstance().getTime();
	}

	/**
	 * Reads by position in the order _id, timestamp, trainingid, size, multiplier, planned,
	 * alt_units, which is the columns array in getTrainingRecords. The training comes from a
	 * Configuration lookup by id, and getEnergy returns 0 if it is null.
	 */
	public TrainingRecord(Cursor cursor)
	{
		setID(cursor.getLong(0));
		setTimestamp(new Date(cursor.getLong(1)  ));
		setTraining(Configuration.getInstance().getTraining(cursor.getLong(2)));
		setDuration(cursor.getInt(3));
		setMultiplier(cursor.getFloat(4));
		setPlannedType(cursor.getInt(5));
		setAltUnits(cursor.getInt(6) != 0);
	}

	public long getID()
	{
		return mID;
	}

	public void setID(long id)
	{
		mID = id;
	}

	public Date getTimestamp()
	{
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		mTimestamp = timestamp;
	}

	public Training getTraining()
	{
		return mTraining;
	}

	public void setTraining(Training training)
	{
		mTraining = training;
	}

	public int getDuration()
	{
		return mDuration;
	}

	public void setDuration(int duration)
	{
		mDuration = duration;
	}
	
	/**
	 * Needs a training to be set, because neither branch checks mTraining for null.
	 */
	public String getUnit()
	{
		return isAltUnits() ? mTraining.getAltUnit() : mTraining.getUnit();
	}

	public boolean isPlanned()
	{
		return mPlanned != NOT_PLANNED;
	}
	
	public int plannedType()
	{
		return mPlanned;
	}

	public void setPlannedType(int planned)
	{
		mPlanned = planned;
	}

	public boolean isAltUnits()
	{
		return mAltUnits;
	}

	public void setAltUnits(boolean altUnits)
	{
		this.mAltUnits = altUnits;
	}

	/**
	 * Example on the standard path: duration 30, energy 10 per interval 10, multiplier 1 and
	 * weight 70000 give 30 * 10 / 10 * 1 * 70 = 2100. On the alt path the multiplier applies only
	 * when the training uses alt intensity and the multiplier is non-zero, so a zero multiplier
	 * leaves alt energy unscaled but makes standard energy 0.
	 */
	public float getEnergy(int weight)
	{
		if (mTraining == null)
		{
			return 0;
		}
		
		if(!isAltUnits()){
			return mDuration * mTraining.getEnergy() / mTraining.getEnergyInterval() * mMultiplier * (weight/1000f);
		}else{
			float energy = mDuration * mTraining.getAltEnergy() / mTraining.getAltEnergyInterval() * (weight/1000f);
			if(mTraining.useAltIntensity() && mMultiplier != 0) energy *= mMultiplier;
			
			return energy;
		}
	}
	
	public void setMultiplier(float multiplier)
	{
		mMultiplier = multiplier;
	}
	
	public float getMultiplier()
	{
		return mMultiplier;
	}

	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TRAININGS);
	}

	/**
	 * Needs a non-null timestamp and training. If insert returns -1, the method returns false and
	 * leaves mID and sync untouched; otherwise it stores the new row id and requests a sync.
	 */
	public boolean add()
	{
		ContentValues values = new ContentValues();
		values.put("timestamp", getTimestamp().getTime());
		values.put(TRAINING_TRAININGID, getTraining().getID());
		values.put(TRAINING_SIZE, getDuration());
		values.put(TRAINING_MULTIPLIER, getMultiplier());
		values.put(TRAINING_PLANNED, plannedType());
		values.put(TRAINING_ALT_UNITS,isAltUnits() ? 1 : 0);

		markUnsync(values);
		
		values.put("new", 1);

		long res = History.getInstance().getDatabase().insert(TABLE_TRAININGS, null, values);

		if (res == -1)
		{
			return false;
		}

		setID(res);
		
		SyncEngine.getInstance().requestSync(tableName());

		return true;
	}

	/**
	 * The row is kept with deleted = 1 and unsync markers, so the deletion can reach the server
	 * through sync. A sync is requested even when no row matches, for example when mID is -1.
	 */
	public void delete()
	{
		ContentValues values = new ContentValues();
		markUnsync(values);
		values.put("deleted", 1);

		History.getInstance().getDatabase().update(TABLE_TRAININGS, values, "_id=?", new String[] { String.valueOf(getID()) });
		
		SyncEngine.getInstance().requestSync(tableName());
	}

	/**
	 * Rewrites every stored field of row mID with new = 0. It returns false and skips the sync
	 * request when no row matched, which is the case for a record that was never added.
	 */
	public boolean update()
	{
		boolean res = true;
		ContentValues values = new ContentValues();
		values.put("timestamp", getTimestamp().getTime());
		values.put(TRAINING_TRAININGID, getTraining().getID());
		values.put(TRAINING_SIZE, getDuration());
		values.put(TRAINING_MULTIPLIER, getMultiplier());
		values.put(TRAINING_PLANNED, plannedType());
		values.put(TRAINING_ALT_UNITS,isAltUnits() ? 1 : 0);
		
		markUnsync(values);
		
		values.put("new", 0);

		String where = "_id = ?";

		int num = History.getInstance().getDatabase().update(TABLE_TRAININGS, values, where, new String[] { String.valueOf(getID()) });

		if (num <= 0)
		{
			res = false;
		}
		
		if(res)
		{
			SyncEngine.getInstance().requestSync(tableName());
		}
		
		return res;
	}

	/**
	 * Both bounds are inclusive and span one calendar day, from History.getStartTime to
	 * History.getEndTime of date. With withoutPlanned, only rows whose planned value is 0 are
	 * returned.
	 */
	public static ArrayList<TrainingRecord> getTrainingRecords(Calendar date, boolean withoutPlanned)
	{
		ArrayList<TrainingRecord> result = new ArrayList<TrainingRecord>();

		String[] columns = { "_id", "timestamp", TRAINING_TRAININGID, TRAINING_SIZE, TRAINING_MULTIPLIER,TRAINING_PLANNED,TRAINING_ALT_UNITS};
		
		String selection;
		
		if(withoutPlanned)
		{
			selection = "deleted = 0 AND timestamp >= ? AND timestamp <= ?" + " AND " + TRAINING_PLANNED + " = 0";
		}else
		{
			selection = "deleted = 0 AND timestamp >= ? AND timestamp <= ?";
		}

		Cursor c = History.getInstance().getDatabase().query(TABLE_TRAININGS, columns, selection, new String[] { "" + History.getStartTime(date).getTime(), "" + History.getEndTime(date).getTime() }, null, null, null);

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		{
			TrainingRecord tr = new TrainingRecord(c);

			result.add(tr);
		}

		c.close();

		return result;
	}

	/**
	 * Soft-deletes every row that refers to the given training id. The id is a long, so
	 * concatenating it into the where clause yields a plain number.
	 */
	public static void deleteByTrainingID(long id)
	{
		String where = TRAINING_TRAININGID + " = " + id;
		
		ContentValues values = new ContentValues();
		markUnsync(values);
		values.put("deleted", 1);

		History.getInstance().getDatabase().update(TABLE_TRAININGS, values, where, null);
		
		SyncEngine.getInstance().requestSync("trainings");
	}

	public static void alterAddMultiplier(SQLiteDatabase db)
	{
		db.execSQL(ALTER_TRAININGS_ADD_MULTIPLIER);
	}

	public static void alterAddAltUnits(SQLiteDatabase db)
	{
		db.execSQL(ALTER_TRAININGS_ADD_ALT_UNITS);
	}

	public static void alterAddSyncData(SQLiteDatabase db)
	{
		SyncRecord.alterAddSyncData(db,TABLE_TRAININGS);
	}
	
	public static void alterAddPlanned(SQLiteDatabase db)
	{
		db.execSQL(ALTER_TRAININGS_ADD_PLANNED);
	}

	@Override
	public String tableName()
	{
		return TABLE_TRAININGS;
	}

	@Override
	public String[] syncColumns()
	{
		return new String[]{"timestamp",TRAINING_TRAININGID,TRAINING_SIZE,TRAINING_MULTIPLIER,TRAINING_PLANNED,TRAINING_ALT_UNITS};
	}
	
	/**
	 * Removes all rows, soft-deleted ones included, without unsync markers or a sync request.
	 */
	public static void clear()
	{
		String where = null;
		
		History.getInstance().getDatabase().delete(TABLE_TRAININGS, where, null);
	}
	
	/**
	 * Covers the range from the start of date1 to the end of date2 and soft-deletes only
	 * AUTO_PLANNED rows, leaving user-planned ones in place.
	 */
	public static void removeAutoPlanned(Calendar date1, Calendar date2)
	{
		ContentValues values = new ContentValues();
		markUnsync(values);
		values.put("deleted", 1);
		
		String where = "timestamp >= ? AND timestamp <= ?"+" AND " + TRAINING_PLANNED+"=1";

		History.getInstance().getDatabase().update(TABLE_TRAININGS, values, where, new String[] {""+ History.getStartTime(date1).getTime(),""+ History.getEndTime(date2).getTime() });
		
		SyncEngine.getInstance().requestSync("trainings");
	}

	/**
	 * Limited to the single day of date, but removes both auto-planned and user-planned rows.
	 */
	public static void removePlanned(Calendar date)
	{
		ContentValues values = new ContentValues();
		markUnsync(values);
		values.put("deleted", 1);
		
		String where = "timestamp >= ? AND timestamp <= ?"+" AND " + TRAINING_PLANNED+"!=0";

		History.getInstance().getDatabase().update(TABLE_TRAININGS, values, where, new String[] {""+ History.getStartTime(date).getTime(),""+ History.getEndTime(date).getTime() });
		
		SyncEngine.getInstance().requestSync("trainings");
	}

	public static String getTableName()
	{
		return TABLE_TRAININGS;
	}

}
