/*
 * Represents one food portion inside a dish, stored as a dishitems row keyed by dishid, and scales
 * the food's nutrient figures by the portion's weight. The code here only ever inserts rows
 * through save or soft-deletes them through the static delete methods; it never updates them.
 * getByDishID rebuilds items by resolving foodid through the food list held by Configuration, and
 * the planned column separates eaten food from auto or user planned entries.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class DishRecordItem extends SyncRecord
{
	public static final String TABLE_DISHITEMS = "dishitems";
	/**
	 * isPlanned is true for both non-zero types, while deleteAutoPlannedByDishID affects only
	 * AUTO_PLANNED rows.
	 */
	public static final int NOT_PLANNED = 0;
	public static final int AUTO_PLANNED = 1;
	public static final int USER_PLANNED = 2;

	private static final String CREATE_DISHITEMS = "CREATE TABLE IF NOT EXISTS dishitems(_id INTEGER PRIMARY KEY AUTOINCREMENT, dishid INTEGER NOT NULL, foodid INTEGER NOT NULL, size INTEGER NOT NULL, new INT NOT NULL DEFAULT 0, last_update INT NOT NULL DEFAULT 0, synchronized INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0 , planned INTEGER DEFAULT 0);";
	/**
	 * Meant for a dishitems table that lacks planned; SQLite rejects adding a column that already
	 * exists.
	 */
	static final String ALTER_DISHITEMS_ADD_PLANNED = "ALTER TABLE dishitems ADD COLUMN planned INTEGER DEFAULT 0";
	private static final String DISHITEM_DISHID    = "dishid";
	private static final String DISHITEM_FOODID    = "foodid";
	private static final String DISHITEM_SIZE      = "size";
	private static final String DISHITEM_PLANNED   = "planned";

	private long                mID                = -1;
	private long                mDishID            = 0;
	private Food                mFood;
	private int                 mWeight;
	private int					mPlanned;

	public DishRecordItem()
	{
	}

	/**
	 * The weight defaults to the food's reference amount getIn, so every scaled nutrient equals
	 * the food's own value.
	 */
	public DishRecordItem(Food food)
	{
		setFood(food);
		setWeight(food.getIn());
	}

	public DishRecordItem(Food food, int weight)
	{
		setFood(food);
		setWeight(weight);
	}

	/**
	 * Reads columns by position, so the query must select _id, foodid, size, planned in that
	 * order; a foodid with no match leaves the food null.
	 */
	DishRecordItem(Cursor cur)
	{
		int n = 0;
		setID(cur.getLong(n++));
		setFood(Configuration.getInstance().getFoods()
				.getFoodWithId(cur.getLong(n++)));
		setWeight(cur.getInt(n++));
		setPlannedType(cur.getInt(n++));
	}

	@Override
	public String tableName()
	{
		return TABLE_DISHITEMS;
	}

	public long getID()
	{
		return mID;
	}

	public void setID(long id)
	{
		mID = id;
	}

	public long getDishID()
	{
		return mDishID;
	}

	public void setDishID(long id)
	{
		mDishID = id;
	}

	public Food getFood()
	{
		return mFood;
	}

	public void setFood(Food food)
	{
		mFood = food;
	}

	public int getWeight()
	{
		return mWeight;
	}

	public void setWeight(int weight)
	{
		mWeight = weight;
	}

	public boolean isPlanned()
	{
		return mPlanned != NOT_PLANNED;
	}

	public int plannedType() { return mPlanned; }

	public void setPlannedType(int planned)
	{
		mPlanned = planned;
	}

	public int getEnergy()
	{
		if (mFood == null)
		{
			return 0;
		}

		// Scales by weight divided by the food's reference amount and then truncates: weight 150
		// with getIn 100 and energy 255 gives 1.5 * 255 = 382.5, stored as 382.
		return (int) (((float) mWeight) / mFood.getIn() * mFood.getEnergy());
	}

	/**
	 * Same scaling as getEnergy, but the result stays a float; getFat, getCarbohydrate and
	 * getWater below follow the same pattern.
	 */
	public float getProtein()
	{
		if (mFood == null)
		{
			return 0.0f;
		}

		return ((float) mWeight) / mFood.getIn() * mFood.getProtein();
	}

	public float getFat()
	{
		if (mFood == null)
		{
			return 0.0f;
		}

		return ((float) mWeight) / mFood.getIn() * mFood.getFat();
	}

	public float getCarbohydrate()
	{
		if (mFood == null)
		{
			return 0.0f;
		}

		return ((float) mWeight) / mFood.getIn() * mFood.getCarbohydrate();
	}

	public float getWater()
	{
		if (mFood == null)
		{
			return 0.0f;
		}

		return ((float) mWeight) / mFood.getIn() * mFood.getWater();
	}

	static public void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_DISHITEMS);
	}

	/**
	 * Always inserts a new row with new = 1 and stores the insert result as the ID, which is -1 on
	 * failure. The dish ID must be set first, and the food must be non-null.
	 */
	public void save()
	{
		ContentValues cv = new ContentValues();
		cv.put(DISHITEM_DISHID, getDishID());
		cv.put(DISHITEM_FOODID, getFood().getID());
		cv.put(DISHITEM_SIZE, getWeight());
		cv.put(DISHITEM_PLANNED, mPlanned);
		markUnsync(cv);
		cv.put("new", 1);

		setID(History.getInstance().getDatabase()
				.insert(getTableName(), null, cv));
	}

	/**
	 * Soft-deletes every live item that uses this food across all dishes; the rows remain in the
	 * table with deleted = 1.
	 */
	static public void deleteByFoodID(Long foodID)
	{
		ContentValues cv = new ContentValues();
		markUnsync(cv);
		cv.put("deleted", 1);
		History.getInstance()
				.getDatabase()
				.update(getTableName(),
						cv,
						"deleted = 0 AND " + DISHITEM_FOODID + "=?",
						new String[] { String.valueOf(foodID) });
	}

	static public void deleteByDishID(Long dishID)
	{
		ContentValues cv = new ContentValues();
		markUnsync(cv);
		cv.put("deleted", 1);
		History.getInstance()
				.getDatabase()
				.update(getTableName(),
						cv,
						"deleted = 0 AND " + DISHITEM_DISHID + "=?",
						new String[] { String.valueOf(dishID) });
	}

	/**
	 * The planned type is inlined into the SQL, while the dish ID is bound as an argument.
	 */
	static public void deleteAutoPlannedByDishID(Long dishID)
	{
		ContentValues cv = new ContentValues();
		markUnsync(cv);
		cv.put("deleted", 1);
		History.getInstance()
				.getDatabase()
				.update(getTableName(), cv, "deleted = 0 AND " + DISHITEM_DISHID + "=? AND " + DISHITEM_PLANNED + "=" + AUTO_PLANNED,
						new String[] { String.valueOf(dishID) });
	}

	/**
	 * Returns the live items of a dish, optionally only NOT_PLANNED ones. Items whose food no
	 * longer resolves are dropped, so the list can be shorter than the number of matching rows.
	 */
	static public ArrayList<DishRecordItem> getByDishID(long dishID, boolean realFoodOnly)
	{
		ArrayList<DishRecordItem> items = new ArrayList<DishRecordItem>();

		String where = "deleted = 0 AND " + DISHITEM_DISHID + "=?";
		if (realFoodOnly)
		{
			where += " AND " + DISHITEM_PLANNED + " = " + NOT_PLANNED;
		}

		String[] columns = { "_id", "foodid", "size", "planned" };
		Cursor cursor = History
				.getInstance()
				.getDatabase()
				.query(getTableName(), columns, where,
						new String[] { String.valueOf(dishID) }, null, null,
						null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			DishRecordItem item = new DishRecordItem(cursor);
			if (item.getFood() != null)
			{
				items.add(item);
			}
			cursor.moveToNext();
		}

		cursor.close();

		return items;
	}

	static public void alterAddSyncData(SQLiteDatabase db)
	{
		SyncRecord.alterAddSyncData(db, TABLE_DISHITEMS);
	}

	static public void alterAddPlanned(SQLiteDatabase db)
	{
		db.execSQL(ALTER_DISHITEMS_ADD_PLANNED);
	}

    @Override
    public String[] syncColumns()
    {
        return new String[] { DISHITEM_DISHID, DISHITEM_FOODID, DISHITEM_SIZE, DISHITEM_PLANNED };
    }

	public static String getTableName() {
		return TABLE_DISHITEMS;
	}
}
