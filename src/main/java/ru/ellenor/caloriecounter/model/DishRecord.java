/*
 * Persists a meal in the dishs table: a named dish for one eating slot and moment, its item rows
 * in dishitems, and a photo stored through History. It also sums nutrients over the dish's items.
 * The writers (save, addFavDish, updateFavDish) insert or update the dish row first so its ID can
 * be stamped onto each item in saveItems, all inside one database transaction, and then ask
 * SyncEngine to sync both tables. The readers build dishes from a cursor and attach items with
 * DishRecordItem.getByDishID. Rows with eating -1 are favourites, and every removal except clear
 * sets deleted = 1 instead of dropping the row.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class DishRecord extends SyncRecord
{
	/**
	 * Totals filled by getDishStat; only count, energy, health, percent and water are set there,
	 * while protein, fat and carbohydrate stay zero.
	 */
	public static class Stat
	{
		public int         count;
		public int         energy;
		public int         health;
		public int         percent;
		public float       water;
		public float       protein;
		public float       fat;
		public float       carbohydrate;
	}

	static final private String TABLE_DISHS        = "dishs";
	static final private String DISH_EATING        = "eating";
	static final private String DISH_NAME          = "name";
	/**
	 * Schema for dishs; deleted is the soft-delete flag that every query in this class filters on
	 * with deleted = 0.
	 */
	static final String         CREATE_DISHS       = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DISHS
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, eating INTEGER NOT NULL, name TEXT NOT NULL, new INT NOT NULL DEFAULT 0, last_update INT NOT NULL DEFAULT 0, synchronized INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0  );";

	/**
	 * Stays -1 until the row is inserted; updateFavDish treats any value of 0 or less as a dish
	 * that is not yet stored.
	 */
	private long               mID            = -1;
	private Date               mTimestamp;
	private int                mEating;
	private String             mName          = " ";
	/**
	 * The static loaders replace this list after construction with the result of
	 * DishRecordItem.getByDishID.
	 */
	private ArrayList<DishRecordItem> mItems;
	private Bitmap             mPhoto;

	public DishRecord()
	{
		mItems = new ArrayList<DishRecordItem>();
		mTimestamp = Calendar.getInstance().getTime();
	}

	/**
	 * Reads columns by position, so every query that feeds it must select _id, timestamp, name,
	 * eating in that order. The photo is looked up under getDishFileName first and, if nothing is
	 * found, under getDishFileNameOld.
	 */
	DishRecord(Cursor cur)
	{
		int n = 0;
		setID(cur.getLong(n++));
		setTimestamp(new Timestamp(cur.getLong(n++)));
		setName(cur.getString(n++));
		setEating(cur.getInt(n++));

		Bitmap bmp = History.getInstance().getPicture(getDishFileName(getID()));
		if (bmp == null)
		{
			bmp = History.getInstance()
					.getPicture(getDishFileNameOld(getID()));
		}
		setPhoto(bmp);
	}

	@Override
	public String tableName()
	{
		return TABLE_DISHS;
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

	public int getEating()
	{
		return mEating;
	}

	public void setEating(int eating)
	{
		mEating = eating;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public int getFoodCount()
	{
		return mItems.size();
	}

	/**
	 * Counts only items whose planned type is NOT_PLANNED, whereas getFoodCount counts every item.
	 */
	public int getRealFoodCount()
	{
		int count = 0;
		for (int n = 0; n < mItems.size(); n++)
		{
			if (!mItems.get(n).isPlanned())
			{
				count++;
			}
		}
		return count;
	}

	public void addFood(Food food, int weight)
	{
		mItems.add(new DishRecordItem(food, weight));
	}

	public void addFood(DishRecordItem item)
	{
		mItems.add(item);
	}

	public boolean removeFood(DishRecordItem item)
	{
		return mItems.remove(item);
	}

	public ArrayList<DishRecordItem> getItems()
	{
		return mItems;
	}

	public ArrayList<DishRecordItem> getItemsCopy()
	{
		return new ArrayList<DishRecordItem>(mItems);
	}

	public Bitmap getPhoto()
	{
		return mPhoto;
	}

	public void setPhoto(Bitmap photo)
	{
		mPhoto = photo;
	}

	/**
	 * When plannedItem is true, items of any planned type are skipped; when it is false, every
	 * item counts. Each item adds its own truncated int, so the sum can fall a few units below a
	 * rounded total.
	 */
	public int getEnergy(boolean plannedItem)
	{
		int energy = 0;
		for (DishRecordItem item : mItems)
		{
			if (plannedItem && item.isPlanned())
			{
				continue;
			}
			energy += item.getEnergy();
		}
		return energy;
	}

	/**
	 * This sum and the three below use the same skipping rule as getEnergy but keep fractional
	 * float totals.
	 */
	public float getWater(boolean plannedItem)
	{
		float water = 0.0f;
		for (DishRecordItem item : mItems)
		{
			if (plannedItem && item.isPlanned())
			{
				continue;
			}
			water += item.getWater();
		}
		return water;
	}

	public float getProtein(boolean plannedItem)
	{
		float protein = 0.0f;
		for (DishRecordItem item : mItems)
		{
			if (plannedItem && item.isPlanned())
			{
				continue;
			}
			protein += item.getProtein();
		}
		return protein;
	}

	public float getFat(boolean plannedItem)
	{
		float fat = 0.0f;
		for (DishRecordItem item : mItems)
		{
			if (plannedItem && item.isPlanned())
			{
				continue;
			}
			fat += item.getFat();
		}
		return fat;
	}

	public float getCarbohydrate(boolean plannedItem)
	{
		float carbohydrate = 0.0f;
		for (DishRecordItem item : mItems)
		{
			if (plannedItem && item.isPlanned())
			{
				continue;
			}
			carbohydrate += item.getCarbohydrate();
		}
		return carbohydrate;
	}

	/**
	 * Averages Food.getHealth over items that have a food and pass the planned filter, so items
	 * without a food don't add to the divisor. Example: healths 7 and 8 give (15 + 0.5) / 2 =
	 * 7.75, which the cast turns into 7. Returns 0 when no item qualifies, which avoids dividing
	 * by zero.
	 */
	public int getHealth(boolean plannedItem)
	{
		int health = 0;
		int foods = 0;
		for (DishRecordItem item : mItems)
		{
			if (item.getFood() == null)
			{
				continue;
			}

			if (plannedItem && item.isPlanned())
			{
				continue;
			}

			health += item.getFood().getHealth();
			foods++;
		}

		if (foods > 0)
		{
			return (int)((float)(health + 0.5) / foods);
		}

		return 0;
	}

	static public void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_DISHS);
	}

	/**
	 * Photo name used by save and by the favourite methods; it is also the only name removed when
	 * save replaces a dish.
	 */
	private String getDishFileName(long dishID)
	{
		return "lose_weight_dish_" + dishID + ".jpg";
	}

	private String getDishFileNameOld(long dishID)
	{
		return "dish" + dishID + ".jpg";
	}

	/**
	 * Works on a copy of the list and inserts each item as a new row carrying this dish's ID, so
	 * items are never updated in place; for that reason updateFavDish soft-deletes the old rows
	 * first.
	 */
	private void saveItems()
	{
		ArrayList<DishRecordItem> items = getItemsCopy();
		for (DishRecordItem item : items)
		{
			item.setDishID(getID());
			item.save();
		}
	}

	/**
	 * Makes this dish the one record for its eating on its calendar day. Every non-deleted dish
	 * with the same eating between History's start and end of that day is soft-deleted along with
	 * its items and photo, and then this dish is inserted as a new row. Returns false if the
	 * insert fails or anything throws, and the finally block requests sync whether the save
	 * succeeded or not.
	 */
	public boolean save()
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(getTimestamp());

			// Dishes of the same eating on the same day are replaced by this one
			ArrayList<Long> todaySameDishIDs = new ArrayList<Long>();
			String[] columns = { "_id" };
			Cursor cursor = History.getInstance().getDatabase().query(
					getTableName(),
					columns,
					"deleted = 0 AND timestamp >= ? AND timestamp <= ? AND eating = ?",
					new String[] {
							"" + History.getStartTime(cal).getTime(),
							"" + History.getEndTime(cal).getTime(),
							"" + getEating() }, null, null, null);
			// The IDs are collected and the cursor closed before the transaction begins, so the
			// replacement loop works from a fixed list.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				todaySameDishIDs.add(cursor.getLong(0));
				cursor.moveToNext();
			}
			cursor.close();

			History.getInstance().getDatabase().beginTransaction();
			for (Long sameDishID : todaySameDishIDs)
			{
				DishRecordItem.deleteByDishID(sameDishID);

				History.getInstance().removePicture(getDishFileName(sameDishID));

				ContentValues cv = new ContentValues();
				markUnsync(cv);
				cv.put("deleted", 1);
				History.getInstance().getDatabase()
						.update(getTableName(),
								cv,
								"_id=?",
								new String[] { String.valueOf(sameDishID) });
			}

			ContentValues cv = new ContentValues();
			cv.put("timestamp", getTimestamp().getTime());
			cv.put("name", getName());
			cv.put("eating", getEating());
			markUnsync(cv);
			cv.put("new", 1);

			long id = History.getInstance().getDatabase()
					.insert(getTableName(), null, cv);
			// Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
			// back the soft-deletes made above.
			if (id == -1)
			{
				return false;
			}

			setID(id);

			// The photo is saved only after the insert because its file name depends on the new
			// ID.
			History.getInstance().setPicture(getPhoto(), getDishFileName(getID()));

			saveItems();

			History.getInstance().getDatabase().setTransactionSuccessful();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			History.getInstance().getDatabase().endTransaction();
			SyncEngine.getInstance().requestSync("dishs", "dishitems");
		}

		return true;
	}

	/**
	 * Loads every non-deleted dish for this eating on the given day, each with all its items
	 * including planned ones. It returns only the first row the cursor yields, or null when there
	 * is none.
	 */
	static public DishRecord getDish(int eating, Calendar day)
	{
		ArrayList<DishRecord> dishs = new ArrayList<DishRecord>();

		String[] columns = { "_id", "timestamp", "name", "eating" };
		Cursor cursor = History.getInstance().getDatabase().query(
				getTableName(),
				columns,
				"deleted= 0 AND timestamp >= ? AND timestamp <= ? AND eating = ?",
				new String[] { "" + History.getStartTime(day).getTime(),
						"" + History.getEndTime(day).getTime(), "" + eating },
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			dishs.add(new DishRecord(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		for (DishRecord dish : dishs)
		{
			dish.mItems = DishRecordItem.getByDishID(dish.getID(), false);
		}

		if (dishs.size() > 0)
		{
			return dishs.get(0);
		}

		return null;
	}

	/**
	 * Adds up health, energy and water over the NOT_PLANNED items of all dishes in range, using
	 * each food's own figures rather than values scaled by item weight. percentPerItem is 33 only
	 * when start and end are the same Calendar object, which the code checks by reference.
	 * Otherwise it is 100 / (mealsADay * 3) + 1; for example, mealsADay 5 gives 100 / 15 + 1 = 7.
	 */
	static public Stat getDishStat(Calendar start, Calendar end, int mealsADay)
	{
		ArrayList<DishRecord> dishs = getDishs(start, end, true);
		Stat stat = new Stat();

		int percentPerItem = (start == end) ? 33 : 100 / (mealsADay * 3) + 1;
		for (DishRecord dish : dishs)
		{
			ArrayList<DishRecordItem> items = dish.getItemsCopy();

			for (DishRecordItem item : items)
			{
				if (item == null || item.getFood() == null)
				{
					continue;
				}

				stat.health += item.getFood().getHealth();
				stat.energy += item.getFood().getEnergy();
				stat.water += item.getFood().getWater();
				stat.count++;
				stat.percent += percentPerItem;
			}
		}

		// Totals of 99 or more are reported as 100; for example, three single-day items give 3 *
		// 33 = 99.
		if (stat.percent >= 99)
		{
			stat.percent = 100;
		}

		// Health becomes an integer average; with no counted items it stays 0 and the division is
		// skipped.
		if (stat.count > 0)
		{
			stat.health /= stat.count;
		}

		return stat;
	}

	/**
	 * The eating >= 0 filter leaves out favourites, which use eating -1. The range runs from
	 * History.getStartTime(start) to History.getEndTime(end), both ends inclusive, and
	 * realFoodOnly is passed on so that only NOT_PLANNED items are loaded.
	 */
	static public ArrayList<DishRecord> getDishs(Calendar start, Calendar end,
			boolean realFoodOnly)
	{
		ArrayList<DishRecord> dishs = new ArrayList<DishRecord>();

		String[] columns = { "_id", "timestamp", "name", "eating" };
		Cursor cursor = History
				.getInstance()
				.getDatabase()
				.query(getTableName(),
						columns,
						"deleted = 0 AND eating >= 0 AND timestamp >= ? AND timestamp <= ?",
						new String[] { "" + History.getStartTime(start).getTime(),
								"" + History.getEndTime(end).getTime() }, null,
								null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			dishs.add(new DishRecord(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		for (DishRecord dish : dishs)
		{
			dish.mItems = DishRecordItem.getByDishID(dish.getID(), realFoodOnly);
		}

		return dishs;
	}

	/**
	 * Single-day form that passes the same Calendar as both start and end.
	 */
	static public ArrayList<DishRecord> getDishs(Calendar day, boolean realFoodOnly)
	{
		return getDishs(day, day, realFoodOnly);
	}

	/**
	 * Stores this dish as a new favourite: eating is forced to -1, and a new dish row plus new
	 * item rows are inserted without touching dishes logged for any day. If the insert fails it
	 * returns false and the work is rolled back; sync is requested either way.
	 */
	public boolean addFavDish()
	{
		try
		{
			setEating(-1);

			History.getInstance().getDatabase().beginTransaction();

			ContentValues cv = new ContentValues();
			cv.put("timestamp", getTimestamp().getTime());
			cv.put("name", getName());
			cv.put("eating", getEating());
			markUnsync(cv);
			cv.put("new", 1);

			long id = History.getInstance().getDatabase()
					.insert(getTableName(), null, cv);
			if (id == -1)
			{
				return false;
			}

			setID(id);

			History.getInstance().setPicture(getPhoto(), getDishFileName(getID()));

			saveItems();

			History.getInstance().getDatabase().setTransactionSuccessful();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			History.getInstance().getDatabase().endTransaction();
			SyncEngine.getInstance().requestSync("dishs", "dishitems");
		}

		return true;
	}

	/**
	 * Rewrites a stored favourite: the old item rows are soft-deleted and fresh ones inserted,
	 * while the dish row keeps its ID and is updated with new = 0. An ID of 0 or less means the
	 * dish was never stored, so it is added instead.
	 */
	public boolean updateFavDish()
	{
		if (getID() <= 0)
		{
			return addFavDish();
		}

		try
		{
			setEating(-1);

			History.getInstance().getDatabase().beginTransaction();

			DishRecordItem.deleteByDishID(getID());

			ContentValues cv = new ContentValues();
			cv.put("timestamp", getTimestamp().getTime());
			cv.put("name", getName());
			cv.put("eating", getEating());
			markUnsync(cv);
			cv.put("new", 0);

			History.getInstance().getDatabase()
					.update(getTableName(), cv, "_id=" + getID(), null);

			History.getInstance().setPicture(getPhoto(), getDishFileName(getID()));

			saveItems();

			History.getInstance().getDatabase().setTransactionSuccessful();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			History.getInstance().getDatabase().endTransaction();
			SyncEngine.getInstance().requestSync("dishs", "dishitems");
		}

		return true;
	}

	/**
	 * Soft-deletes the favourite and its items and then requests sync; any exception is swallowed,
	 * so the caller gets no sign of failure.
	 */
	public void removeFavDish()
	{
		try
		{
			DishRecordItem.deleteByDishID(getID());

			ContentValues cv = new ContentValues();
			markUnsync(cv);
			cv.put("deleted", 1);

			History.getInstance().getDatabase()
					.update(getTableName(),
							cv,
							"_id=?",
							new String[] { String.valueOf(getID()) });

			SyncEngine.getInstance().requestSync("dishs", "dishitems");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns true when at least one non-deleted favourite has exactly this name; only the
	 * presence of a first cursor row is checked.
	 */
	public static boolean existFavDishName(String name)
	{
		boolean found = false;

		String[] columns = { "_id" };
		Cursor cursor = History
				.getInstance()
				.getDatabase()
				.query(getTableName(),
						columns,
						"deleted = 0 AND eating = ? AND name = ?",
						new String[] { "-1", name }, null, null, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast())
		{
			found = true;
		}
		cursor.close();

		return found;
	}

	/**
	 * Loads all non-deleted favourites, each with every item whether planned or not.
	 */
	static public ArrayList<DishRecord> getFavDishs()
	{
		ArrayList<DishRecord> dishs = new ArrayList<DishRecord>();

		String[] columns = { "_id", "timestamp", "name", "eating" };
		Cursor cursor = History
				.getInstance()
				.getDatabase()
				.query(getTableName(),
						columns,
						"deleted = 0 AND eating = ?",
						new String[] { "-1" }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			dishs.add(new DishRecord(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		for (DishRecord dish : dishs)
		{
			dish.mItems = DishRecordItem.getByDishID(dish.getID(), false);
		}

		return dishs;
	}

	/**
	 * Frees the photo's pixels, after which the Bitmap can no longer be drawn, so call this only
	 * when the dish is being discarded.
	 */
	public void recycle()
	{
		if (mPhoto != null)
		{
			mPhoto.recycle();
		}
	}

	static public void alterAddSyncData(SQLiteDatabase db)
	{
		SyncRecord.alterAddSyncData(db, TABLE_DISHS);
	}

    /**
     * Columns handed to the sync layer for this table; _id and the bookkeeping columns are not
     * listed.
     */
    @Override
    public String[] syncColumns()
    {
        return new String[] { "timestamp", DISH_EATING, DISH_NAME };
    }

	/**
	 * Hard-deletes every row of both tables, favourites included, without setting soft-delete
	 * flags or requesting sync.
	 */
	static public void clear()
	{
		History.getInstance().getDatabase().delete(getTableName(), null, null);
		History.getInstance().getDatabase().delete(DishRecordItem.getTableName(), null, null);
	}

	public static String getTableName() { return TABLE_DISHS; }

	/**
	 * Soft-deletes the AUTO_PLANNED items of every day dish in the range; USER_PLANNED items and
	 * favourites are left alone.
	 */
	public static void removePlanned(Calendar start, Calendar end)
	{
		ArrayList<DishRecord> dishs = getDishs(start, end, false);
		for (int n = 0; n < dishs.size(); n++)
		{
			DishRecordItem.deleteAutoPlannedByDishID(dishs.get(n).getID());
		}
	}
}
