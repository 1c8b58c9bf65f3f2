/*
 * Stores the user's profile as a single row of the users table, together with the sync columns
 * shared through SyncRecord. getUserRecord returns the row with the latest last_update. save
 * reuses that row's _id so that replace overwrites it instead of adding rows, and an empty table
 * gets _id 1. Weights are held scaled by 1000, as the defaults 70 * 1000 and 65 * 1000 show.
 * During sync, ignoreServerData puts the local column values into the incoming server data.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncAction;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class UserRecord extends SyncRecord
{
	private static final String CREATE_USERS = "CREATE TABLE IF NOT EXISTS users" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " timestamp INTEGER NOT NULL," + " gender INTEGER NOT NULL," + " age INTEGER NOT NULL," + " height INTEGER NOT NULL,"
			+ " weight INTEGER NOT NULL," + " lifeway INTEGER NOT NULL," + " target INTEGER NOT NULL,"+" new INT NOT NULL DEFAULT 0,"+" last_update INT NOT NULL DEFAULT 0,"+
			" synchronized INT NOT NULL DEFAULT 0,"+" deleted INT NOT NULL DEFAULT 0 );";
	
	private static final String TABLE_USERS = "users";
	private static final String USER_GENDER = "gender";
	private static final String USER_AGE = "age";
	private static final String USER_HEIGHT = "height";
	private static final String USER_WEIGHT = "weight";
	private static final String USER_LIFEWAY = "lifeway";
	private static final String USER_TARGET_WEIGHT = "target";

	private int mTargetWeight;
	private int mLifeway;
	private int mWeight;
	private int mHeight;
	private int mAge;
	private int mGender;
	private Date mTimestamp;

	/**
	 * Defaults for a profile that has not been saved yet.
	 */
	public UserRecord()
	{
		mGender = Gender.FEMALE;
		mAge = 25;
		mHeight = 160;
		mWeight = 70 * 1000;
		mLifeway = Lifeway.INACTIVE;
		mTargetWeight = 65 * 1000;

		mTimestamp = Calendar.getInstance().getTime();
	}

	/**
	 * Reads by position in the order of getUserRecord's columns array. _id is not selected, so it
	 * is not read.
	 */
	UserRecord(Cursor cursor)
	{
		setTimestamp(new Timestamp(cursor.getLong(0)));
		setGender(cursor.getInt(1));
		setAge(cursor.getInt(2));
		setHeight(cursor.getInt(3));
		setWeight(cursor.getInt(4));
		setLifeway(cursor.getInt(5));
		setTargetWeight(cursor.getInt(6));
	}

	/**
	 * Only the first row, the one with the newest last_update, is built because the loop breaks at
	 * once. An empty table returns null.
	 */
	public static UserRecord getUserRecord()
	{
		ArrayList<UserRecord> result = new ArrayList<UserRecord>();

		String[] columns = { "timestamp", USER_GENDER, USER_AGE, USER_HEIGHT, USER_WEIGHT, USER_LIFEWAY, USER_TARGET_WEIGHT };

		Cursor cursor = History.getInstance().getDatabase().query(TABLE_USERS, columns, null, null, null, null, "last_update"
				+ " DESC");

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			UserRecord record = new UserRecord(cursor);

			result.add(record);
			break;
		}

		cursor.close();

		if (result.size() > 0)
		{
			return result.get(0);
		}

		return null;
	}

	/**
	 * Looks up the _id of the newest row so the replace writes over it. new is 1 only when the
	 * table was empty, in which case _id 1 is used. Returns false if replace reports -1; otherwise
	 * it requests a sync.
	 */
	public boolean save()
	{
		int id = 1;
		boolean isNew = true;
		
		String[] columns = { "_id" };

		Cursor cursor = History.getInstance().getDatabase().query(TABLE_USERS, columns, null, null, null, null, "last_update"
				+ " DESC");

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			id = cursor.getInt(0);
			isNew = false;
			break;
		}

		cursor.close();

		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("timestamp", getTimestamp().getTime());
		values.put(USER_GENDER, getGender());
		values.put(USER_AGE, getAge());
		values.put(USER_HEIGHT, getHeight());
		values.put(USER_WEIGHT, getWeight());
		values.put(USER_LIFEWAY, getLifeway());
		values.put(USER_TARGET_WEIGHT, getTargetWeight());
		
		markUnsync(values);
		
		values.put("new", isNew ? 1 : 0);

		// SQLite REPLACE removes the row whose _id conflicts and inserts this one, so the profile
		// stays a single row.
		long res = History.getInstance().getDatabase().replace(TABLE_USERS, null, values);

		if (res == -1)
		{
			return false;
		}
		
		SyncEngine.getInstance().requestSync(tableName());

		return true;
	}

	public int getGender()
	{
		return mGender;
	}

	public void setGender(int gender)
	{
		mGender = gender;
	}

	public int getAge()
	{
		return mAge;
	}

	public void setAge(int age)
	{
		mAge = age;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight(int height)
	{
		mHeight = height;
	}

	public int getWeight()
	{
		return mWeight;
	}

	public void setWeight(int weight)
	{
		mWeight = weight;
	}

	public int getLifeway()
	{
		return mLifeway;
	}

	public void setLifeway(int lifeway)
	{
		mLifeway = lifeway;
	}

	public int getTargetWeight()
	{
		return mTargetWeight;
	}

	public void setTargetWeight(int targetWeight)
	{
		mTargetWeight = targetWeight;
	}

	public Date getTimestamp()
	{
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		mTimestamp = timestamp;
	}

	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_USERS);
	}

	public static void alterAddSyncData(SQLiteDatabase db)
	{
		SyncRecord.alterAddSyncData(db,TABLE_USERS);
	}

	@Override
	public String tableName()
	{
		return TABLE_USERS;
	}

	@Override
	public String[] syncColumns()
	{
		return new String[]{"timestamp", USER_GENDER, USER_AGE, USER_HEIGHT, USER_WEIGHT, USER_LIFEWAY, USER_TARGET_WEIGHT};
	}
	
	// Local values of every synced column except the timestamp replace the server data
	@Override
	public boolean ignoreServerData(Cursor clientCursor,SyncAction syncAction)
	{
		for(int q=0; q<syncColumns().length; q++)
		{
			if(!syncColumns()[q].equals("timestamp"))
			{
				// The client cursor must contain every synced column by name; values are copied as
				// strings.
				syncAction.data.put(syncColumns()[q],clientCursor.getString(clientCursor.getColumnIndex(syncColumns()[q])));
			}
		}
		
		return false;
	}

	public static String getTableName()
	{
		return TABLE_USERS;
	}

}
