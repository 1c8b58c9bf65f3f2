/*
 * Keeps a daily note in the SQLite "moods" table and synchronises it through SyncRecord. Each note
 * has a mood, a note type, text and an optional photo. The cursor constructor resolves the mood id
 * through Configuration and loads the photo from History by a file name built from the record's
 * day. save replaces by day: live rows of the same day are flagged as deleted, a new row is
 * inserted, the photo is stored under the current file name and a sync is requested. getMoodRecord
 * reads the newest live row of a given day.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class MoodRecord extends SyncRecord
{
    /**
     * Stays -1 until the record is loaded from a cursor or saved.
     */
    private long        mID = -1;
    private Mood        mMood;
    /**
     * Starts as an empty string, so save writes a non-null value to the NOT NULL note column
     * unless setNote(null) was called.
     */
    private String      mNote = "";
    private Bitmap      mPhoto;
    private Date        mTimestamp;
    /**
     * Holds NOTE_FOOD or NOTE_TRAINING and is stored unchanged in the type column.
     */
    private int         mType;

    public static final int NOTE_FOOD = 1;
    public static final int NOTE_TRAINING = 2;

    private static final String TABLE_MOODS         = "moods";
    
    private static final String MOOD_MOODID         = "moodid";
    private static final String MOOD_NOTE           = "note";
    private static final String MOOD_TYPE           = "type";
    
    public MoodRecord()
    {
        mType = NOTE_FOOD;
        mTimestamp  = Calendar.getInstance().getTime();
    }
    
    /**
     * Columns must come in the order _id, timestamp, moodid, note, type, as selected in
     * getMoodRecord. The photo lookup tries the current file name for the day first, then the
     * older naming pattern, so a photo stored under either name is found. If both miss, the photo
     * stays null.
     */
    public MoodRecord(Cursor cursor)
    {
        setID(cursor.getLong(0));
        setTimestamp(new Date(cursor.getLong(1)));
        setMood(Configuration.getInstance().getMood(cursor.getLong(2)));
        setNote(cursor.getString(3));
        setType(cursor.getInt(4));
        
        // Загрузим изображение
        Bitmap bmp = History.getInstance().getPicture(getMoodFileName(getTimestamp()));
        if(bmp == null) {
            bmp = History.getInstance().getPicture(getMoodFileNameOld(getTimestamp()));
        }
        setPhoto(bmp);
    }

    /**
     * Built only from the year, month and day of date, so all records on the same day share one
     * photo file name.
     */
    private String getMoodFileName(Date date) {
        String photoFileName = "lose_weight_photo_" + new SimpleDateFormat("yyyy_MM_dd", 
                Locale.getDefault()).format(date) + ".jpg";

        return photoFileName;
    }

    /**
     * Older day-month-year naming pattern. It is only read in the cursor constructor and never
     * written.
     */
    private String getMoodFileNameOld(Date date) {
        String photoFileName = "mood" + new SimpleDateFormat("ddMMyyyy",
                Locale.getDefault()).format(date) + ".jpg";

        return photoFileName;
    }

    public long getID()
    {
        return mID;
    }

    public void setID(long iD)
    {
        mID = iD;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        mTimestamp = timestamp;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public Mood getMood()
    {
        return mMood;
    }

    public void setMood(Mood mood)
    {
        mMood = mood;
    }

    public String getNote()
    {
        return mNote;
    }

    public void setNote(String note)
    {
        mNote = note;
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
     * Includes the sync bookkeeping columns and the type column, so a new database needs no
     * alterAddType call.
     */
    private static final String CREATE_MOODS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MOODS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "timestamp INTEGER NOT NULL, moodid INTEGER NOT NULL, note TEXT NOT NULL, new INT NOT NULL DEFAULT 0, last_update INT NOT NULL DEFAULT 0, " +
            "synchronized INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0 , " +
            MOOD_TYPE + " INTEGER" +
            ");";

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_MOODS);
    }

    /**
     * Rows that already exist receive NOTE_FOOD (1) as their type.
     */
    private static final String ALTER_MOODS_ADD_TYPE = "ALTER TABLE " + TABLE_MOODS + " ADD " +
            MOOD_TYPE + " INTEGER DEFAULT " + NOTE_FOOD;

    /**
     * There is no try/catch here, so an SQLite exception, for example when the column already
     * exists, reaches the caller.
     */
    public static void alterAddType(SQLiteDatabase db)
    {
        db.execSQL(ALTER_MOODS_ADD_TYPE);
    }

    /**
     * Returns the newest live row within the day of date, thanks to the DESC order, or null if
     * there is none. Only the first cursor row is read, so at most one record is built even when
     * several live rows exist.
     */
    public static MoodRecord getMoodRecord(Calendar date)
    {
        List<MoodRecord> res = new ArrayList<MoodRecord>();
        
        String[] outColumns = new String[]{"_id", "timestamp", MOOD_MOODID, MOOD_NOTE, MOOD_TYPE};
        Cursor cursor = History.getInstance().getDatabase().query(TABLE_MOODS, outColumns, "deleted = 0 AND timestamp >= ? AND timestamp <= ?", 
                new String[] { History.getStartTime(date).getTime() + "", History.getEndTime(date).getTime() + "" }, 
                null, null, "timestamp DESC");
        cursor.moveToFirst();
        if(!cursor.isAfterLast())
        {
            res.add(new MoodRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        
        return res.size() > 0? res.get(0) : null;
    }

    /**
     * Flags the day's live rows as deleted, inserts the current values and, only on success,
     * stores the photo and requests a sync. getMood() must not be null, because its id fills the
     * moodid column.
     */
    public boolean save()
    {
        Calendar curDate = Calendar.getInstance();
        curDate.setTime(getTimestamp());

        ContentValues values = new ContentValues();
        markUnsync(values);
        values.put("deleted", 1);
        // Удаляем старые записи
        History.getInstance().getDatabase().update(TABLE_MOODS, values, "deleted = 0 AND timestamp >= ? AND timestamp <= ?", 
                new String[] { History.getStartTime(curDate).getTime() + "", History.getEndTime(curDate).getTime() + "" });
        
        ContentValues insertValues = new ContentValues();
        insertValues.put("timestamp", getTimestamp().getTime());
        insertValues.put(MOOD_MOODID, getMood().getID());
        insertValues.put(MOOD_NOTE, getNote());
        insertValues.put(MOOD_TYPE, getType());
        markUnsync(insertValues);
        insertValues.put("new", 1);

        long res = History.getInstance().getDatabase().insert(TABLE_MOODS, null, insertValues);
        if(res != -1)
        {
            setID(res);
            // The photo is always written under the current naming scheme, never the older one.
            History.getInstance().setPicture(getPhoto(), getMoodFileName(getTimestamp()));
            SyncEngine.getInstance().requestSync(TABLE_MOODS);
            return true;
        }
        
        return false;
    }
    
    public static void alterAddSyncData(SQLiteDatabase db)
    {
        SyncRecord.alterAddSyncData(db, TABLE_MOODS);
    }
    
    /**
     * Hands all four data columns to sync; the photo is kept as a separate file and is not among
     * them.
     */
    @Override
    public String[] syncColumns()
    {
        return new String[] { "timestamp", MOOD_MOODID, MOOD_NOTE, MOOD_TYPE };
    }
    
    /**
     * Removes every row outright; this call does not touch any photo files.
     */
    public static void clear()
    {
        History.getInstance().getDatabase().delete(TABLE_MOODS, null, null);
    }

    @Override
    public String tableName()
    {
        return TABLE_MOODS;
    }

    public static String getTableName()
    {
        return TABLE_MOODS;
    }
}
