/*
 * Keeps one set of body measurements per day in the SQLite "measures" table and synchronises it
 * through SyncRecord. A record is filled either by the setters or from a cursor row. save flags
 * every live row of the same day as deleted, inserts the current values as a new row and asks
 * SyncEngine to sync the table. getMeasures and getLastMeasures read back only rows with deleted =
 * 0. createTable builds the full schema for new databases, while alterAddOthers and
 * alterAddSyncData extend tables that already exist.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

/**
 * Implements Record so that lists of measurements can be walked day by day with RecordIterator.
 */
public class MeasuresRecord extends SyncRecord implements Record
{
    /**
     * Row id, set from the cursor or from the insert result in save; it stays 0 until one of those
     * runs.
     */
    private long    mID;

    /**
     * The day of this moment decides which existing rows save flags as deleted.
     */
    protected Date  mTimestamp;
    protected float mBreast;
    protected float mWaist;
    protected float mThigh;
    protected float mNeck;
    protected float mLeg;
    protected float mBiceps;
    /**
     * Extra values kept in the user1 to user3 columns; the schema gives these columns a default of
     * 0.
     */
    protected float mUser1;
    protected float mUser2;
    protected float mUser3;

    // Имена таблиц и полей

    private static final String TABLE_MEASURES      = "measures";

    private static final String MEASURE_BREAST      = "breast";
    private static final String MEASURE_WAIST       = "waist";
    private static final String MEASURE_THIGH       = "thigh";
    private static final String MEASURE_NECK        = "neck";
    private static final String MEASURE_LEG         = "leg";
    private static final String MEASURE_BICEPS      = "biceps";
    private static final String MEASURE_USER_1      = "user1";
    private static final String MEASURE_USER_2      = "user2";
    private static final String MEASURE_USER_3      = "user3";

    /**
     * The timestamp defaults to the current moment, so a new record saved without setTimestamp
     * replaces today's measurements.
     */
    public MeasuresRecord()
    {
        mTimestamp  = Calendar.getInstance().getTime();
    }

    /**
     * Reads columns by position, so the cursor must select _id, timestamp, breast, waist, thigh,
     * neck, leg, biceps, user1, user2 and user3 in that order, as the outColumns arrays in
     * getMeasures and getLastMeasures do.
     */
    public MeasuresRecord(Cursor cursor)
    {
        setID(cursor.getLong(0));
        // The timestamp column holds epoch milliseconds, as written by save through Date.getTime.
        setTimestamp(new Date(cursor.getLong(1)));
        setBreast(cursor.getFloat(2));
        setWaist(cursor.getFloat(3));
        setThigh(cursor.getFloat(4));
        setNeck(cursor.getFloat(5));
        setLeg(cursor.getFloat(6));
        setBiceps(cursor.getFloat(7));
        setUser1(cursor.getFloat(8));
        setUser2(cursor.getFloat(9));
        setUser3(cursor.getFloat(10));
    }

    public long getID()
    {
        return mID;
    }

    public void setID(long id)
    {
        mID = id;
    }

    @Override
    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        mTimestamp = timestamp;
    }

    public float getBreast()
    {
        return mBreast;
    }

    public void setBreast(float breast)
    {
        mBreast = breast;
    }

    public float getWaist()
    {
        return mWaist;
    }

    public void setWaist(float waist)
    {
        mWaist = waist;
    }

    public float getThigh()
    {
        return mThigh;
    }

    public void setThigh(float thigh)
    {
        mThigh = thigh;
    }

    public float getNeck()
    {
        return mNeck;
    }

    public void setNeck(float neck)
    {
        mNeck = neck;
    }

    public float getLeg()
    {
        return mLeg;
    }

    public void setLeg(float leg)
    {
        mLeg = leg;
    }

    public float getBiceps()
    {
        return mBiceps;
    }

    public void setBiceps(float biceps)
    {
        mBiceps = biceps;
    }

    public float getUser1()
    {
        return mUser1;
    }

    public void setUser1(float user1)
    {
        mUser1 = user1;
    }

    public float getUser2()
    {
        return mUser2;
    }

    public void setUser2(float user2)
    {
        mUser2 = user2;
    }

    public float getUser3()
    {
        return mUser3;
    }

    public void setUser3(float user3)
    {
        mUser3 = user3;
    }

    /**
     * A fresh table gets the sync bookkeeping columns (new, last_update, synchronized, deleted)
     * and the six later measurement columns at once, so a new database needs no alterAddOthers
     * call.
     */
    private static final String CREATE_MEASURES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MEASURES + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "timestamp INTEGER NOT NULL, breast FLOAT NOT NULL, waist FLOAT NOT NULL, thigh FLOAT NOT NULL, new INT NOT NULL DEFAULT 0, last_update INT NOT NULL DEFAULT 0, " +
            "synchronized INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0 , " +
            MEASURE_NECK + " FLOAT DEFAULT 0, " +
            MEASURE_LEG + " FLOAT DEFAULT 0, " +
            MEASURE_BICEPS + " FLOAT DEFAULT 0, " +
            MEASURE_USER_1 + " FLOAT DEFAULT 0, " +
            MEASURE_USER_2 + " FLOAT DEFAULT 0, " +
            MEASURE_USER_3 + " FLOAT DEFAULT 0" +
            ");";

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_MEASURES);
    }

    /**
     * Each ALTER adds one column with default 0, so rows that existed before the upgrade read back
     * 0 for it.
     */
    private static final String ALTER_MEASURES_ADD_NECK = "ALTER TABLE " + TABLE_MEASURES + " ADD COLUMN " +
            MEASURE_NECK + " FLOAT DEFAULT 0;";

    private static final String ALTER_MEASURES_ADD_LEG = "ALTER TABLE " + TABLE_MEASURES + " ADD COLUMN " +
            MEASURE_LEG + " FLOAT DEFAULT 0;";

    private static final String ALTER_MEASURES_ADD_BICEPS = "ALTER TABLE " + TABLE_MEASURES + " ADD COLUMN " +
            MEASURE_BICEPS + " FLOAT DEFAULT 0;";

    private static final String ALTER_MEASURES_ADD_USER_1 = "ALTER TABLE " + TABLE_MEASURES + " ADD COLUMN " +
            MEASURE_USER_1 + " FLOAT DEFAULT 0;";

    private static final String ALTER_MEASURES_ADD_USER_2 = "ALTER TABLE " + TABLE_MEASURES + " ADD COLUMN " +
            MEASURE_USER_2 + " FLOAT DEFAULT 0;";

    private static final String ALTER_MEASURES_ADD_USER_3 = "ALTER TABLE " + TABLE_MEASURES + " ADD COLUMN " +
            MEASURE_USER_3 + " FLOAT DEFAULT 0;";

    /**
     * The statements run in order inside one try block. If one throws, for example because the
     * column already exists in a table made by CREATE_MEASURES, the exception is swallowed and the
     * statements after it are skipped.
     */
    public static void alterAddOthers(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(ALTER_MEASURES_ADD_NECK);
            db.execSQL(ALTER_MEASURES_ADD_LEG);
            db.execSQL(ALTER_MEASURES_ADD_BICEPS);
            db.execSQL(ALTER_MEASURES_ADD_USER_1);
            db.execSQL(ALTER_MEASURES_ADD_USER_2);
            db.execSQL(ALTER_MEASURES_ADD_USER_3);
        }
        catch(Exception e)
        {
            
        }
    }

    /**
     * Returns live rows from the start of dateFrom's day to the end of dateTo's day, oldest first.
     * A range with no rows gives an empty list, never null. The bounds are passed as millisecond
     * strings and compared against the INTEGER timestamp column.
     */
    public static List<MeasuresRecord> getMeasures(Calendar dateFrom, Calendar dateTo)
    {
        List<MeasuresRecord> res = new ArrayList<MeasuresRecord>();
        
        String[] outColumns = new String[]{"_id", "timestamp", MEASURE_BREAST, MEASURE_WAIST, MEASURE_THIGH, MEASURE_NECK, 
                MEASURE_LEG, MEASURE_BICEPS, MEASURE_USER_1, MEASURE_USER_2, MEASURE_USER_3};
        Cursor cursor = History.getInstance().getDatabase().query(TABLE_MEASURES, outColumns, "deleted = 0 AND timestamp >= ? AND timestamp <= ?", 
                new String[] { History.getStartTime(dateFrom).getTime() + "", History.getEndTime(dateTo).getTime() + "" }, 
                null, null, "timestamp ASC");
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            res.add(new MeasuresRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        
        return res;
    }

    /**
     * Looks up a single day. Because the list is sorted ascending, this returns the earliest live
     * row of that day, or null when the day has none.
     */
    public static MeasuresRecord getMeasures(Calendar date)
    {
        List<MeasuresRecord> measuresList = getMeasures(date, date);
        return measuresList.size() > 0 ? measuresList.get(0) : null;
    }

    /**
     * The DESC order makes the first row the newest live one across all days. An empty table
     * returns null, and the cursor is closed on both paths.
     */
    public static MeasuresRecord getLastMeasures()
    {
        String[] outColumns = new String[]{"_id", "timestamp", MEASURE_BREAST, MEASURE_WAIST, MEASURE_THIGH,
                MEASURE_NECK, MEASURE_LEG, MEASURE_BICEPS, MEASURE_USER_1, MEASURE_USER_2, MEASURE_USER_3};


        Cursor cursor = History.getInstance().getDatabase().query(TABLE_MEASURES, outColumns, "deleted = 0",
                null, null, null, "timestamp DESC");

        cursor.moveToFirst();
        if(!cursor.isAfterLast())
        {
            MeasuresRecord res = new MeasuresRecord(cursor);
            cursor.close();
            return res;
        }
        cursor.close();
        return null;
    }

    /**
     * First flags every live row within the day of getTimestamp as deleted and marks it
     * unsynchronised, without removing it. Then it inserts the current values as a new row. It
     * returns false if the insert fails, in which case the old rows stay flagged as deleted.
     */
    public boolean save()
    {
        // curDate only supplies the day bounds for the soft-delete.
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(getTimestamp());

        ContentValues values = new ContentValues();
        markUnsync(values);
        values.put("deleted", 1);
        // Удаляем старые записи
        History.getInstance().getDatabase().update(TABLE_MEASURES, values, "deleted = 0 AND timestamp >= ? AND timestamp <= ?", 
                new String[] { History.getStartTime(curDate).getTime() + "", History.getEndTime(curDate).getTime() + "" });
        
        ContentValues insertValues = new ContentValues();
        insertValues.put("timestamp", getTimestamp().getTime());
        insertValues.put(MEASURE_BREAST, getBreast());
        insertValues.put(MEASURE_WAIST, getWaist());
        insertValues.put(MEASURE_THIGH, getThigh());
        insertValues.put(MEASURE_NECK, getNeck());
        insertValues.put(MEASURE_LEG, getLeg());
        insertValues.put(MEASURE_BICEPS, getBiceps());
        insertValues.put(MEASURE_USER_1, getUser1());
        insertValues.put(MEASURE_USER_2, getUser2());
        insertValues.put(MEASURE_USER_3, getUser3());
        
        markUnsync(insertValues);
        // new is set to 1 only on the inserted row, not on the rows flagged as deleted.
        insertValues.put("new", 1);

        // insert returns the new row id, or -1 on failure. Only on success is the id stored and a
        // sync requested for this table.
        long res = History.getInstance().getDatabase().insert(TABLE_MEASURES, null, insertValues);
        if(res != -1)
        {
            setID(res);
            SyncEngine.getInstance().requestSync(TABLE_MEASURES);
            return true;
        }
        
        return false;
    }
    
    public static void alterAddSyncData(SQLiteDatabase db)
    {
        SyncRecord.alterAddSyncData(db, TABLE_MEASURES);
    }
    
    /**
     * Lists the data columns that this record hands to SyncRecord for synchronisation.
     */
    @Override
    public String[] syncColumns()
    {
        return new String[] { "timestamp", MEASURE_BREAST, MEASURE_WAIST, MEASURE_THIGH };
    }
    
    /**
     * Removes every row outright, soft-deleted ones included, without touching any sync flags.
     */
    public static void clear()
    {
        History.getInstance().getDatabase().delete(TABLE_MEASURES, null, null);
    }

    /**
     * Returns the same name as the static getTableName; this instance form serves SyncRecord.
     */
    @Override
    public String tableName()
    {
        return TABLE_MEASURES;
    }

    public static String getTableName()
    {
        return TABLE_MEASURES;
    }
    
}
