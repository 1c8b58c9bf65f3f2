/*
 * Represents one dish entry of a diet program, keyed by program, day and meal slot, with a dish
 * class, dish id and weight. Instances come from a dish XML element, from a programdishes row, or
 * as a copy moved to another day. save inserts a new row and keeps its generated id, and getDishes
 * reads back the rows of one program and day.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class ProgramDish extends XmlHelper
{
	private long mProgramId;
	private int mDayId;
	private int mEatingId;
	private int mDishClass;
	private long mDishId;
	private float mWeight;
	
	/**
	 * Row id from the table, which stays 0 until save or the cursor constructor sets it.
	 */
	private long mId;

	public long getId()
	{
		return mId;
	}
	public void setId(long _id)
	{
		this.mId = _id;
	}

	public long getProgramId()
	{
		return mProgramId;
	}
	public void setProgramId(long _programId)
	{
		this.mProgramId = _programId;
	}	

	public int getDayId()
	{
		return mDayId;
	}
	public void setDayId(int _dayId)
	{
		this.mDayId = _dayId;
	}			

	public int getEatingId()
	{
		return mEatingId;
	}
	public void setEatingId(int _eatingId)
	{
		this.mEatingId = _eatingId;
	}

	public int getDishClass()
	{
		return mDishClass;
	}
	public void setDishClass(int _dishClass)
	{
		this.mDishClass = _dishClass;
	}

	public long getDishId()
	{
		return mDishId;
	}
	public void setDishId(long _dishId)
	{
		this.mDishId = _dishId;
	}

	public float getWeight()
	{
		return mWeight;
	}
	public void setWeight(float _dishWeight)
	{
		this.mWeight = _dishWeight;
	}
	
	public ProgramDish()
	{
	}
	
	/**
	 * Program, day and meal slot come from the enclosing eating, and the other values are read by
	 * the inherited XmlHelper helpers from the foodClass, id and weight attributes. Any
	 * ObjectParseException they raise propagates.
	 */
	public ProgramDish(long programId, int dayId, int eatingId, Element dishElement)
		throws ObjectParseException
	{
		this.mProgramId = programId;
		this.mDayId = dayId;
		this.mEatingId = eatingId;
		mDishClass = tryParseInt(dishElement, "foodClass", null);
		mDishId = tryParseLong(dishElement, "id", null);
		mWeight = tryParseFloat(dishElement, "weight", null);
	}
	
	/**
	 * Reads the row at the cursor's current position by column name, so the cursor must already
	 * sit on a row.
	 */
	public ProgramDish(Cursor cursor)
	{
		mId = cursor.getLong(cursor.getColumnIndex("_id"));
    	mProgramId = cursor.getLong(cursor.getColumnIndex("program_id"));
		mDayId = cursor.getInt(cursor.getColumnIndex("day_id"));
		mEatingId = cursor.getInt(cursor.getColumnIndex("eating_id"));
		mDishClass = cursor.getInt(cursor.getColumnIndex("dish_class"));
		mDishId = cursor.getLong(cursor.getColumnIndex("dish_id"));
		mWeight = cursor.getFloat(cursor.getColumnIndex("weight"));
	}
	
	/**
	 * Copies every field except the row id, which stays 0, so saving the copy inserts a new row
	 * for newDayId.
	 */
	public ProgramDish(int newDayId, ProgramDish dish)
	{
		mProgramId = dish.mProgramId;
		mDayId = newDayId;
		mEatingId = dish.mEatingId;
		mDishClass = dish.mDishClass;
		mDishId = dish.mDishId;
		mWeight = dish.mWeight;
	}
	
	public void save(SQLiteDatabase database)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("program_id", mProgramId);
		contentValues.put("day_id", mDayId);
		contentValues.put("eating_id", mEatingId);
		contentValues.put("dish_class", mDishClass);
		contentValues.put("dish_id", mDishId);
		contentValues.put("weight", mWeight);
		
		// insert returns the new row id, or -1 on failure, and overwrites mId, so calling save
		// twice writes two rows.
		mId = database.insert(TABLE_NAME, null, contentValues);
	}
	
	public static void clearByProgram(SQLiteDatabase database, long programId)
	{
		database.delete(TABLE_NAME,	"program_id=?",	new String[]{"" + programId});
	}
	
	private static final String TABLE_NAME = "programdishes";
	private static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"  program_id INTEGER," +
			"  day_id INTEGER," +
			"  eating_id INTEGER," +
			"  dish_class INTEGER," +
			"  dish_id INTEGER," +
			"  weight FLOAT" +
			"  )";
	
	/**
	 * A plain CREATE TABLE throws SQLiteException if the table already exists, unlike
	 * ProgramEating.createTable.
	 */
	public static void createTable(SQLiteDatabase database)
	{
		database.execSQL(CREATE_TABLE);
	}
	
	public static List<ProgramDish> getDishes(SQLiteDatabase database, long programId, int dayId)
	{
		List<ProgramDish> dishes = new ArrayList<ProgramDish>();
		
		// No ordering is requested, and meal slot is not filtered, so the dishes of all slots of
		// the day come back mixed in SQLite's order.
		Cursor cursor = database.query(
				TABLE_NAME,
				null,
				"program_id=? AND day_id=?",
				new String[] {"" + programId, "" + dayId},
				null,
				null,
				null);

		// On an empty result moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			dishes.add(new ProgramDish(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return dishes;
	}
}
