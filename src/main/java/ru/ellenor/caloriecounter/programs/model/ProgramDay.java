/*
 * Represents one day of a program: a calorie figure, a description and that day's meals and
 * trainings, keyed by program id and day id. A day is built from XML, copied from another day, or
 * read from a cursor, and the cursor constructor also loads trainings, meals and dishes and
 * attaches each dish to its meal. save inserts the day and then its meals and trainings, and
 * clearByProgram removes the day rows together with the program's training, meal and dish rows.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class ProgramDay extends XmlHelper
{	
	private static final String TABLE_NAME = "programdays";
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		" program_id INTEGER, " +
		" day_id INTEGER, " +
		" description TEXT, " +
		" calories FLOAT " +
		" )";
	
	private long mId;
	private long mProgramId;
	/**
	 * Zero-based position of the day in the program, also the key under which its meals, trainings
	 * and dishes are stored.
	 */
	private int mDayId;
	private String mDescription = "";
	private float mCalories;
	
	private List<ProgramTraining> mTrainings = new ArrayList<ProgramTraining>();
	private List<ProgramEating> mEatings = new ArrayList<ProgramEating>();
	
	public ProgramDay()
	{
	}
	
	/**
	 * Copies a day under a new day id; mId stays 0 until save, and each meal and training is
	 * rebuilt with the new day so its rows are stored under it.
	 */
	public ProgramDay(int day, ProgramDay d)
	{
		mProgramId = d.mProgramId;
		mDayId = day;
		mDescription = d.mDescription;
		mCalories = d.mCalories;
		
		for (int i = 0; i < d.mEatings.size(); ++i)
		{
			mEatings.add(new ProgramEating(day, d.mEatings.get(i)));
		}
		
		for (int i = 0; i < d.mTrainings.size(); ++i)
		{
			mTrainings.add(new ProgramTraining(day, d.mTrainings.get(i)));
		}
	}
	
	public ProgramDay(long programId, int day, Element e) throws ObjectParseException
	{
		mProgramId = programId;
		mDayId = day;
		
		// The calories attribute is read as an integer and widened to float.
		mCalories = tryParseInt(e, "calories", null);
		try
		{
			// A missing description element makes this chain throw, which is caught so the empty
			// default stays.
			mDescription = ((Element)e.getElementsByTagName("description").item(0)).getTextContent();
		}
		catch (Exception ex)
		{
			// Ignore, leave default description
		}
		
		// Searches only the descendants of this day element, so meals of other days are not picked
		// up.
		NodeList list = e.getElementsByTagName("meal");
		for (int i = 0; i < list.getLength(); ++i)
		{
			mEatings.add(new ProgramEating(mProgramId, mDayId, (Element) list.item(i)));
		}
		
		list = e.getElementsByTagName("training");
		for (int i = 0; i < list.getLength(); ++i)
		{
			mTrainings.add(new ProgramTraining(mProgramId, mDayId, (Element) list.item(i)));
		}
	}
	
	public ProgramDay(SQLiteDatabase db, Cursor c)
	{
		mId = c.getLong(c.getColumnIndex("_id"));
		mProgramId = c.getLong(c.getColumnIndex("program_id"));
		mDayId = c.getInt(c.getColumnIndex("day_id"));
		mDescription = c.getString(c.getColumnIndex("description"));
		mCalories= c.getFloat(c.getColumnIndex("calories"));
		
		mTrainings = ProgramTraining.getTrainings(db, mProgramId, mDayId);
		List<ProgramDish> dishes = ProgramDish.getDishes(db, mProgramId, mDayId);
		mEatings = ProgramEating.getEatings(db, mProgramId, mDayId);
		
		// Dishes are attached by using their eating id as a position in mEatings, so ids 0 to 5
		// need an element at that index; other ids are dropped.
		for (int i = 0; i < dishes.size(); ++i)
		{
			if (dishes.get(i).getEatingId() >= 0 && dishes.get(i).getEatingId() < 6)
			{
				mEatings.get(dishes.get(i).getEatingId()).getDishes().add(dishes.get(i));
			}
		}
	}

	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		this.mId = id;
	}

	public long getProgramId()
	{
		return mProgramId;
	}

	public void setProgramId(long programId)
	{
		this.mProgramId = programId;
	}

	public int getDayId()
	{
		return mDayId;
	}

	public void setDayId(int dayId)
	{
		this.mDayId = dayId;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription = description;
	}

	public float getCalories()
	{
		return mCalories;
	}

	public void setCalories(float calories)
	{
		this.mCalories = calories;
	}

	public List<ProgramTraining> getTrainings()
	{
		return mTrainings;
	}

	public void setTrainings(List<ProgramTraining> trainings)
	{
		this.mTrainings = trainings;
	}

	public List<ProgramEating> getEatings()
	{
		return mEatings;
	}

	public void setEatings(List<ProgramEating> eatings)
	{
		this.mEatings = eatings;
	}

	/**
	 * Inserts a new row on every call and stores its row id in mId, inside a History transaction
	 * that also covers the meal and training saves.
	 */
	public void save(SQLiteDatabase db)
	{
		History.getInstance().beginTransaction();
		
		ContentValues values = new ContentValues();
		
		values.put("program_id", mProgramId);
		values.put("day_id", mDayId);
		values.put("description", mDescription);
		values.put("calories", mCalories);
		
		mId = db.insert(TABLE_NAME, null, values);
		
		for (int i = 0; i < mEatings.size(); ++i)
		{
			mEatings.get(i).save(db);
		}
		
		for (int i = 0; i < mTrainings.size(); ++i)
		{
			mTrainings.get(i).save(db);
		}
		
		History.getInstance().endTransaction();
	}
	
	public static void clearByProgram(SQLiteDatabase db, long programId)
	{
		db.delete(TABLE_NAME, "program_id=?", new String[]{programId + ""});
		
		ProgramTraining.clearByProgram(db, programId);
		ProgramEating.clearByProgram(db, programId);
		ProgramDish.clearByProgram(db, programId);
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE);
	}
	
	/**
	 * Builds one ProgramDay per row in the order the query returns them; each one runs its own
	 * child queries through the cursor constructor.
	 */
	public static List<ProgramDay> getDays(SQLiteDatabase db, long programId)
	{
		List<ProgramDay> res = new ArrayList<ProgramDay>();
		
		Cursor c = db.query(TABLE_NAME, null, "program_id=?", new String[]{programId + ""}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			res.add(new ProgramDay(db, c));
			c.moveToNext();
		}
		c.close();
		
		return res;
	}
}
