/*
 * Tips as read from XML elements or stored in a local SQLite table. The XML constructor fills
 * every field; the Cursor constructor and save handle only id, target, text and shop item, so
 * level, character, image and type ids are never stored. saveTips writes each tip with an
 * insert-or-replace keyed on _id, and loadTips adds every stored row to a set the caller passes
 * in.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.History;

public class Tip
{
	private static final String TABLE_TIPS = "tips";		
	private static final String TIP_FOR = "tipfor";
	private static final String TIP_TEXT = "tiptext";
	private static final String TIP_SHOPITEM = "shopitem";
	
	private static final String CREATE_TIPS = "CREATE TABLE IF NOT EXISTS " + TABLE_TIPS + "(" +
	      "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        TIP_FOR + " INTEGER NOT NULL, " +
	        TIP_TEXT + " TEXT NOT NULL, " +
	        TIP_SHOPITEM + " INTEGER);";

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_SMALL_NEUTRAL = 101;
	public static final int TYPE_SMALL_NOTENOUGH = 102;
	public static final int TYPE_SMALL_EXCESS = 103;
	public static final int TYPE_SMALL_GOOD = 104;
	public static final int TYPE_SMALL_CONSOLE = 105;
	public static final int TYPE_WATER = 106;
	public static final int TYPE_COMMERCIAL = 10;
	
	private String mLevelID;
	private int mID;
	private int mFor;
	private String mText;
	private int mItem;
	private String mCharacterID;
	private String mImageName;
	/**
	 * Stays null unless XML parsing reaches the types element; getTypeIDs turns null into an empty
	 * set.
	 */
	private HashSet<String> mTypeIDs;

	public String getLevelID()
	{
		return mLevelID;
	}

	public int getID()
	{
		return mID;
	}
	
	public int getFor()
	{
		return mFor;
	}
	
	public String getText()
	{
		return mText;
	}
	
	public int getItem()
	{
		return mItem;
	}

	public String getCharacterID()
	{
		return mCharacterID;
	}
	
	public String getImageName()
	{
		return mImageName;
	}
	
	public HashSet<String> getTypeIDs()
	{
		HashSet<String> tips;
		// Returns a copy, so callers cannot change the tip's own set.
		tips = (mTypeIDs == null) ? new HashSet<String>() : new HashSet<String>(mTypeIDs);
		return tips;
	}

	public Tip(Element el)
	{
		// A failure at any step ends parsing silently and leaves the remaining fields at null or
		// 0; for example, a missing "text" element makes nl.item(0) null, and the cast then
		// dereference throws, so character, image and types stay unset.
		try
		{
			mID = Integer.parseInt(el.getAttribute("id"));
			mLevelID = new String(el.getAttribute("level"));
			mFor = Integer.parseInt(el.getAttribute("for"));
			// The item attribute is optional: its own catch leaves mItem at 0 and parsing goes on.
			try
			{
				mItem = Integer.parseInt(el.getAttribute("item"));
			}
			catch (Exception e)
			{
				
			}
			NodeList nl = el.getElementsByTagName("text");
			mText = ((Element)nl.item(0)).getTextContent();
			
			nl = el.getElementsByTagName("character");
			String characterID = ((Element)nl.item(0)).getAttribute("link");
			mCharacterID = characterID;
			
			nl = el.getElementsByTagName("image");
			String imageName = ((Element)nl.item(0)).getAttribute("file");
			mImageName = imageName;
			
			mTypeIDs = new HashSet<String>();
			nl = el.getElementsByTagName("types");
			Element mainEl = (Element)nl.item(0);
			NodeList typeList = mainEl.getElementsByTagName("type");
			for (int i = 0; i < typeList.getLength(); i++)
			{
				mTypeIDs.add(((Element)typeList.item(i)).getAttribute("link"));
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Expects columns in the order _id, tipfor, tiptext, shopitem, as loadTips projects them.
	 */
	public Tip(Cursor cursor)
	{
		mID = (int)cursor.getLong(0);
		mFor = (int)cursor.getLong(1);
		mText = cursor.getString(2);
		try
		{
			mItem = (int)cursor.getLong(3);
		}
		catch (Exception e)
		{
			mItem = 0;
		}
	}

	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TIPS);
	}

	private static final String ALTER_TIPS_ADD_SHOPITEM = "ALTER TABLE " + Tip.TABLE_TIPS +
	      " ADD " + Tip.TIP_SHOPITEM + " INTEGER";

	/**
	 * For tables created without shopitem; SQLite rejects the statement if the column already
	 * exists.
	 */
	public static void alterAddShopItem(SQLiteDatabase db)
	{
		db.execSQL(ALTER_TIPS_ADD_SHOPITEM);
	}

	public void save()
	{
		ContentValues cv = new ContentValues();
		cv.put("_id", getID());
		cv.put(Tip.TIP_FOR, getFor());
		cv.put(Tip.TIP_TEXT, getText());
		cv.put(Tip.TIP_SHOPITEM, getItem());
		// replace inserts or overwrites by _id, so saving a tip whose id is already stored updates
		// it instead of adding a row.
		History.getInstance().getDatabase().replace(TABLE_TIPS, null, cv);
	}

	public static void saveTips(HashSet<Tip> tips)
	{
		// Each tip is written on its own, with no transaction around the loop.
		for (Tip t : tips)
		{
			t.save();
		}
	}

	public static void loadTips(HashSet<Tip> tips)
	{
		String[] projection = { "_id",
				TIP_FOR,
				TIP_TEXT,
				TIP_SHOPITEM };
		Cursor cursor = History.getInstance().getDatabase().query(TABLE_TIPS, projection,
						null, null, null, null, null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			// Tip does not override equals or hashCode, so loading into a set that already holds
			// tips adds new objects instead of merging them.
			Tip t = new Tip(cursor);
			tips.add(t);
			cursor.moveToNext();
		}
		cursor.close();
	}

	public static long getTipsCount()
	{
		return DatabaseUtils.queryNumEntries(History.getInstance().getDatabase(), TABLE_TIPS);
	}

	public static void clearTips()
	{
		// Removes every stored tip, for example before a fresh set is saved.
		History.getInstance().getDatabase().delete(TABLE_TIPS, null, null);
	}
}
