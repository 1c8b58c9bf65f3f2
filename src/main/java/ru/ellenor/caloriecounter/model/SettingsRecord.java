/*
 * Stores app settings as name/value text rows in a SQLite table that also carries sync bookkeeping
 * columns, and offers static typed getters and setters over it. Every typed getter reads through
 * getValue and parses the text; every setter writes through setValue, which updates or inserts and
 * then asks SyncEngine to sync the table. During sync, ignoreServerData decides for each incoming
 * row whether to skip it, or to hard-delete the local row with that name and return false. Runtime
 * accessors use the shared database from History, while createTable, addFreeByUpgrade and
 * alterAddSyncData act on a database passed in, as during creation or upgrade.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncAction;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class SettingsRecord extends SyncRecord 
{
	public static final String TABLE_SETTINGS = "settings";
	public static final String SETTING_NAME = "name";
	public static final String SETTING_VALUE = "value";

	static final String CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SETTING_NAME + " TEXT NOT NULL, "
			+ SETTING_VALUE + " TEXT NOT NULL, "
			+ "new INT NOT NULL DEFAULT 0, "
			+ "last_update INT NOT NULL DEFAULT 0, "
			+ "synchronized INT NOT NULL DEFAULT 0, "
			+ "deleted INT NOT NULL DEFAULT 0"
			+ " );";

	static final String INSERT_SETTINGS_DATA = "INSERT INTO " + TABLE_SETTINGS + "(_id, " + SETTING_NAME
			+ ", " + SETTING_VALUE + ") VALUES (1, 'notify_food', 'true');"
			+ "INSERT INTO " + TABLE_SETTINGS + " VALUES (2, 'notify_daily', 'true');"
			+ "INSERT INTO " + TABLE_SETTINGS + "(_id, " + SETTING_NAME
			+ ", " + SETTING_VALUE + ") VALUES (3, 'breakfast_time', '9');"
			+ "INSERT INTO " + TABLE_SETTINGS + " VALUES (4, 'dinner_time', '14');"
			+ "INSERT INTO " + TABLE_SETTINGS + "(_id, " + SETTING_NAME
			+ ", " + SETTING_VALUE + ") VALUES (5, 'supper_time', '19');"
			+ "INSERT INTO " + TABLE_SETTINGS + "(_id, " + SETTING_NAME
			+ ", " + SETTING_VALUE + ") VALUES (6, 'notify_time', '20');";
	
	public static String getTableName()
	{
		return TABLE_SETTINGS;
	}

	@Override
	public String tableName()
	{
		return getTableName();
	}

	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_SETTINGS);
		db.execSQL(INSERT_SETTINGS_DATA);
	}

	/**
	 * Boolean.parseBoolean never throws: any value other than "true" (case ignored) gives false;
	 * a missing setting gives defValue.
	 */
	public static boolean getBoolValue(String name, boolean defValue)
	{
		// The catch also covers failures inside getValue, such as a failing query, so a read error
		// yields defValue.
		try
		{
			String stringValue = getValue(name, String.valueOf(defValue));
			boolean b = Boolean.parseBoolean(stringValue);
			return b;
		}
		catch (Exception e)
		{
			return defValue;
		}
	}

	public static void setBoolValue(String name, boolean value)
	{
		setValue(name, String.valueOf(value));
	}

	public static int getIntValue(String name, int defValue)
	{
		try
		{
			// An empty default makes a missing setting fail parseInt and fall back to defValue;
			// for example "14" gives 14, while "abc" or a missing row gives defValue.
			String stringValue = getValue(name, "");
			int i = Integer.parseInt(stringValue);
			return i;
		}
		catch (Exception e)
		{
			return defValue;
		}
	}
	
	public static void setIntValue(String name, int value)
	{
		setValue(name, String.valueOf(value));
	}

	public static String getValue(String name, String defValue)
	{
		SQLiteDatabase db = History.getInstance().getDatabase();
		String[] columns = {SETTING_VALUE};
		String where = SETTING_NAME + " = ?";
		String[] args = {name};
		// No ordering is requested, so if several rows share a name, whichever row the query
		// returns first is used.
		Cursor c = db.query(TABLE_SETTINGS, columns, where, args, null, null, null);
		c.moveToFirst();
		String result = defValue;
		if (c.getCount() > 0)
			result = c.getString(0);
		c.close();
		return result;
	}

	public static void setValue(String name, String value) 
	{
		// The value column is NOT NULL, so a null result can only mean that no row with this name
		// exists.
		String currentValue = getValue(name, (String) null);
		boolean exists = (currentValue != null);
		ContentValues cv = new ContentValues();
		markUnsync(cv);
		// exists is true when the row already exists. That case updates every row with this name
		// and keeps "new" at 0; otherwise a row is inserted with "new" = 1.
		if (exists)
		{
			cv.put(SETTING_VALUE, value);
			cv.put("new", 0);
			String whereClause = SETTING_NAME + "= ?";
			String[] whereArgs = {name};
			History.getInstance().getDatabase().update(TABLE_SETTINGS, cv, whereClause, whereArgs );
		}
		else 
		{
			cv.put(SETTING_NAME, name);
			cv.put(SETTING_VALUE, value);
			cv.put("new", 1);
			// The sync request below runs after either branch, so every change is queued for sync.
			History.getInstance().getDatabase().insert(TABLE_SETTINGS, null, cv);
		}
		SyncEngine se = SyncEngine.getInstance();
		se.requestSync(TABLE_SETTINGS);
	}

	/**
	 * Inserts without checking for an existing row, so calling it twice leaves two "freeByUpgrade"
	 * rows.
	 */
	public static void addFreeByUpgrade(SQLiteDatabase db)
	{
		ContentValues cv = new ContentValues();
		markUnsync(cv);
		cv.put(SETTING_NAME, "freeByUpgrade");
		cv.put(SETTING_VALUE, "true");
		cv.put("new", 1);
		db.insert(TABLE_SETTINGS, null, cv);
	}

	public static void alterAddSyncData(SQLiteDatabase db) 
	{
		SyncRecord.alterAddSyncData(db, TABLE_SETTINGS);
	}

	@Override
	public String[] syncColumns() 
	{
		// Only name and value are listed; _id and the bookkeeping columns are not part of this
		// list.
		return new String[] {SETTING_NAME, SETTING_VALUE};
	}

	@Override
	public boolean ignoreServerData(Cursor c, SyncAction action) 
	{
		// Ignore sync parameters
		String settingName = c.getString(c.getColumnIndex(SETTING_NAME));
		// Returning true leaves the local row untouched.
		if (settingName.equals("sync_username") || settingName.equals("sync_password") 
			|| settingName.equals("synchronization") || settingName.equals("dayinfo"))
		{
			return true;
		}
		// Trial and purchase settings are always replaced by server data
		if (settingName.equals("trial_days") || settingName.equals("purchased") || settingName.equals("first_start_time")
			|| settingName.equals("last_start_time"))
		{
			// removeSetting is a hard delete of every local row with this name, not a "deleted"
			// flag.
			removeSetting(settingName);
			return false;
		}
		// Updated locally within the sync action's age => ignore
		int now = (int)(System.currentTimeMillis() / 1000L);
		// Times here are whole seconds. For example, with now = 1,000,000 and age = 3600 the
		// cutoff is 996,400, so a last_update of 998,000 is ignored, while 990,000 leads to the
		// delete below.
		int cutoffAge = now - (int)action.age;
		int updatedAt = c.getInt(c.getColumnIndex("last_update"));
		if (updatedAt > cutoffAge)
		{
			return true;
		}
		// Otherwise change our app settings by server
		removeSetting(settingName);
		return false;
	}

	private void removeSetting(String settingName)
	{
		SQLiteDatabase db = History.getInstance().getDatabase();
		db.delete(TABLE_SETTINGS, SETTING_NAME + " = ?", new String[] {settingName});
	}
}
