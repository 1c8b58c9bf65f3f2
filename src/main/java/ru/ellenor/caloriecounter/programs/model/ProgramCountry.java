/*
 * Stores a program's allowed countries as one row per country name in the programcountries table,
 * keyed by program id.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProgramCountry
{
	private static final String TABLE_NAME = "programcountries";
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		" program_id INTEGER, " +
		" country TEXT " +
		" )";
	
	public static void clearByProgram(SQLiteDatabase db, long programId)
	{
		db.delete(TABLE_NAME, "program_id=?", new String[]{programId + ""});
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE);
	}
	
	/**
	 * Inserts one row per name without removing existing ones, so saving twice for the same
	 * program stores each name twice unless clearByProgram runs first.
	 */
	public static void saveCountries(SQLiteDatabase db, long program, List<String> countries)
	{
		for (String c : countries)
		{
			ContentValues values = new ContentValues();
			
			values.put("program_id", program);
			values.put("country", c);
			
			db.insert(TABLE_NAME, null, values);
		}
	}
	
	public static List<String> getCountries(SQLiteDatabase db, long program)
	{
		List<String> res = new ArrayList<String>();
		
		Cursor c = db.query(TABLE_NAME, null, "program_id=?", new String[]{program + ""}, null, null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			res.add(c.getString(c.getColumnIndex("country")));
			c.moveToNext();
		}
		c.close();
		
		return res;
	}
}
