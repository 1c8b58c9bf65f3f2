/*
 * Represents one meal slot of a program day, with its time and dishes, stored in the
 * programeatings table. An eating is built from an XML element, which also builds its dishes, or
 * from a table row, which leaves the dish list empty, or as a copy moved to another day. save
 * inserts the eating row and then each dish through ProgramDish.save. getEatings returns the day
 * as a list indexed by slot, padding slots that have no row with empty placeholders.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.utils.ObjectParseException;

public class ProgramEating
{
	private long mProgramId;
	private int mDayId;
	private int mEatingId;
	private int mHour;
	private int mMinute;
	/**
	 * Dish list, which each constructor sets to a new list and which stays empty after loading
	 * from a cursor.
	 */
	private List<ProgramDish> mDishes;
	
	private long mId;

	public ProgramEating()
	{
		mDishes = new ArrayList<ProgramDish>();
	}

	/**
	 * Deep copy: each dish goes through ProgramDish's day-changing constructor, so the copy and
	 * all its dishes carry newDayId and have no row ids.
	 */
	public ProgramEating(int newDayId, ProgramEating eating)
	{
		mProgramId = eating.mProgramId;
		mDayId = newDayId;
		mEatingId = eating.mEatingId;
		mHour = eating.mHour;
		mMinute = eating.mMinute;
		
		mDishes = new ArrayList<ProgramDish>();
		
		for(int i = 0; i < eating.mDishes.size(); ++i)
			mDishes.add(new ProgramDish(newDayId, eating.mDishes.get(i)));
	}
	
	public ProgramEating(long programId, int dayId, Element eatingElement)
		throws ObjectParseException
	{
		mProgramId = programId;
		mDayId = dayId;
		mDishes = new ArrayList<ProgramDish>();
		
		// Each attribute has its own try so the error names the field that failed. A missing
		// attribute gives an empty string, which parseInt rejects.
		try
		{
			mEatingId = Integer.parseInt(eatingElement.getAttribute("type"));
		}
		catch(Exception ce)
		{
			throw new ObjectParseException("Failed to parse meal type: " + eatingElement.getBaseURI());
		}
		
		try
		{
			mHour = Integer.parseInt(eatingElement.getAttribute("hour"));
		}
		catch(Exception ce)
		{
			throw new ObjectParseException("Failed to parse hour: " + eatingElement.getBaseURI());			
		}
		
		try
		{
			mMinute = Integer.parseInt(eatingElement.getAttribute("min"));
		}
		catch(Exception ce)
		{
			throw new ObjectParseException("Failed to parse minute: " + eatingElement.getBaseURI());			
		}
		
		// Meal types are limited to 0 through 5, the six slots getEatings fills. This check runs
		// after hour and minute, so a bad hour is reported first.
		if(mEatingId < 0 || mEatingId >= 6)
			throw new ObjectParseException("Wrong meal type " + mEatingId + ": " + eatingElement.getBaseURI());
		
		// getElementsByTagName finds dish elements at any depth, in document order. Each dish
		// inherits this eating's program, day and type.
		NodeList dishesNodeList = eatingElement.getElementsByTagName("dish");
		for(int nDish = 0; nDish < dishesNodeList.getLength(); ++nDish)
		{
			Element dishElement = (Element) dishesNodeList.item(nDish);
			mDishes.add(new ProgramDish(programId, dayId, mEatingId, dishElement));
		}
	}
	
	/**
	 * Only the eating row is read, because the table holds no link to its dishes.
	 */
	public ProgramEating(Cursor cursor)
	{
		mDishes = new ArrayList<ProgramDish>();
		
		mId = cursor.getLong(cursor.getColumnIndex("_id"));
		mProgramId = cursor.getLong(cursor.getColumnIndex("program_id"));
		mDayId = cursor.getInt(cursor.getColumnIndex("day_id"));
		mEatingId = cursor.getInt(cursor.getColumnIndex("eating_id"));
		mHour = cursor.getInt(cursor.getColumnIndex("hour"));
		mMinute = cursor.getInt(cursor.getColumnIndex("minute"));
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

	public int getHour()
	{
		return mHour;
	}
	public void setHour(int _hour)
	{
		this.mHour = _hour;
	}		

	public int getMinute()
	{
		return mMinute;
	}
	public void setMinute(int _minute)
	{
		this.mMinute = _minute;
	}
	
	public List<ProgramDish> getDishes()
	{
		return mDishes;
	}
	public void setDishes(List<ProgramDish> _dishes)
	{
		this.mDishes = _dishes;
	}

	public void save(SQLiteDatabase database)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("program_id", mProgramId);
		contentValues.put("day_id", mDayId);		
		contentValues.put("eating_id", mEatingId);
		contentValues.put("hour", mHour);
		contentValues.put("minute", mMinute);
		
		// mId is not passed to the dishes. They match the eating only through the same program,
		// day and eating ids.
		mId = database.insert(TABLE_NAME, null, contentValues);
		
		for(ProgramDish dish : mDishes)
			dish.save(database);
	}
	
	public static void clearByProgram(SQLiteDatabase database, long programId)
	{
		// Removes only eating rows, so dish rows need ProgramDish.clearByProgram as well.
		database.delete(TABLE_NAME,	"program_id=?",	new String[]{"" + programId});
	}	
	
	private static final String TABLE_NAME = "programeatings";	
	private static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"  program_id INTEGER," +
			"  day_id INTEGER," +
			"  eating_id INTEGER," +
			"  hour INTEGER," +
			"  minute INTEGER" +
			"  )";	

	
	public static void createTable(SQLiteDatabase database)
	{
		// Any SQLiteException, such as the table already existing, is swallowed so that repeated
		// calls do not throw.
		try
		{
			database.execSQL(CREATE_TABLE);
		}
		catch(SQLiteException e)
		{
		}
	}
	
	public static List<ProgramEating> getEatings(
			SQLiteDatabase database, long programId, long dayId)
	{
		List<ProgramEating> eatings = new ArrayList<ProgramEating>();
		
		// Sorting by eating_id lets the loop below fill the gaps in a single pass.
		Cursor cursor = database.query(
				TABLE_NAME,
				null,
				"program_id=? AND day_id=?",
				new String[] {"" + programId, "" + dayId},
				null,
				null,
				"eating_id");

		// The next slot number expected; every slot below it is already in the list.
		int prevEatingId = 0;
		
		// Meal slots without a stored row are filled with empty eatings
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			// pe is used only for its eating id, and a second object built from the same row goes
			// into the list.
			ProgramEating pe = new ProgramEating(cursor);
			
			// For example, rows for slots 1 and 3 give empty 0, row 1, empty 2, row 3, then
			// empties 4 and 5, so each index equals its slot. A duplicate slot appends both rows
			// and shifts later positions by one.
			while(prevEatingId < pe.getEatingId())
			{
				// Placeholders carry only the slot id, while their program, day, hour and minute
				// stay 0 and they have no dishes.
				ProgramEating emptyMeal = new ProgramEating();
				emptyMeal.setEatingId(prevEatingId);
				eatings.add(emptyMeal);
				++prevEatingId;
			}
			
			eatings.add(new ProgramEating(cursor));
			++prevEatingId;
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		// Pads the tail up to six entries. If a row had slot 6 or higher, prevEatingId is already
		// past 6 and nothing is added.
		while(prevEatingId < 6)
		{
			ProgramEating emptyMeal = new ProgramEating();
			emptyMeal.setEatingId(prevEatingId);
			eatings.add(emptyMeal);
			++prevEatingId;
		}
		
		return eatings;
	}		
}
