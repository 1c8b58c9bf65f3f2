/*
 * Holds the food ids and weights that make up one food class of a program, stored as one
 * programfoodclasses row per item. It is built from an XML element listing food children, or
 * loaded from the table for one program and class. save writes each item as its own row, and
 * getFoodClasses finds the distinct classes stored for a program and loads each into a map keyed
 * by class number.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class ProgramFoodClass extends XmlHelper
{
	/**
	 * Inner, non-static class, so each new Item needs an enclosing ProgramFoodClass instance. Its
	 * fields are public and assigned directly by the XML constructor.
	 */
	public class Item
	{
		public Item()
		{
		}
		public Item(long foodId, float weight)
		{
			this.foodId = foodId;
			this.weight = weight;
		}
		public long foodId;
		public float weight;
	}
	
	private long mProgramId;
	private int mFoodClass;
	private List<Item> mFoodIds;

	/**
	 * After save this holds only the id of the last inserted item row.
	 */
	private long mId;
	
	public ProgramFoodClass()
	{
		mFoodIds = new ArrayList<Item>();
	}
	
	/**
	 * Uses the inherited XmlHelper helpers with a label for each value. An ObjectParseException
	 * from any food element aborts the whole class.
	 */
	public ProgramFoodClass(long programId, Element foodClassElement) throws ObjectParseException
	{
		mFoodIds = new ArrayList<Item>();
		
		this.mProgramId = programId;
		mFoodClass = tryParseInt(foodClassElement, "id", "food class");
		
		NodeList foodNodeList = foodClassElement.getElementsByTagName("food");
		for(int nFood = 0; nFood < foodNodeList.getLength(); ++nFood)
		{
			Element foodElement = (Element) foodNodeList.item(nFood);
			Item item = new Item();
			item.foodId = tryParseLong(foodElement, "id", "food item id");
			item.weight = tryParseFloat(foodElement, "weight", "food item weight");
			mFoodIds.add(item);
		}
	}
	
	public ProgramFoodClass(SQLiteDatabase database, long programId, int foodClass)
	{
		mFoodIds = new ArrayList<Item>();
		
		this.mProgramId = programId;
		mFoodClass = foodClass;
		
		// Each matching row becomes one Item. The class has no row of its own, so an unknown class
		// loads with an empty list.
		Cursor cursor = database.query(
				TABLE_NAME,
				null,
				"program_id=? AND food_class=?",
				new String[] {"" + programId, "" + foodClass},
				null,
				null,
				null);

		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			mFoodIds.add(new Item(
					cursor.getLong(cursor.getColumnIndex("food_id")),
					cursor.getFloat(cursor.getColumnIndex("weight"))));
			cursor.moveToNext();
		}
		
		cursor.close();
	}
	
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

	public int getFoodClass()
	{
		return mFoodClass;
	}
	public void setFoodClass(int _foodClass)
	{
		this.mFoodClass = _foodClass;
	}

	public List<Item> getFoodIds()
	{
		return mFoodIds;
	}
	public void setFoodIds(List<Item> _foodIds)
	{
		this.mFoodIds = _foodIds;
	}

	public void save(SQLiteDatabase database)
	{
		// A class with no items writes no rows, so getFoodClasses will not return it later.
		for(int i = 0; i < mFoodIds.size(); ++i)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("program_id", mProgramId);
			contentValues.put("food_class", mFoodClass);
			contentValues.put("food_id", mFoodIds.get(i).foodId);
			contentValues.put("weight", mFoodIds.get(i).weight);
			
			mId = database.insert(TABLE_NAME, null, contentValues);
		}
	}
	
	public static void clearByProgram(SQLiteDatabase database, long programId)
	{
		database.delete(TABLE_NAME,	"program_id=?",	new String[]{"" + programId});
	}	
	
	private static final String TABLE_NAME = "programfoodclasses";
	private static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"  program_id INTEGER," +
			"  food_class INTEGER," +
			"  food_id INTEGER," +
			"  weight FLOAT" +
			"  )";
	public static void createTable(SQLiteDatabase database)
	{
		database.execSQL(CREATE_TABLE);
	}
	
	public static Map<Integer, ProgramFoodClass> getFoodClasses(SQLiteDatabase database, long programId)
	{
		Map<Integer, ProgramFoodClass> foodClasses = new HashMap<Integer, ProgramFoodClass>();
		
		// The distinct-class query runs on History's shared database rather than the database
		// argument, and each class is then loaded through the argument. programId is a long,
		// concatenated directly into the SQL text.
		Cursor cursor = History.getInstance().getDatabase().rawQuery(
				"SELECT DISTINCT food_class AS class FROM " + TABLE_NAME + 
				" WHERE program_id=" + programId,
				null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			ProgramFoodClass pfc = new ProgramFoodClass(
					database, programId, cursor.getInt(cursor.getColumnIndex("class")));
			// DISTINCT yields each class once, so each key is put once, and a program with no rows
			// gives an empty map.
			foodClasses.put(pfc.getFoodClass(), pfc);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return foodClasses;
	}
}
