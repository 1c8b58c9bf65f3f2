/*
 * Maps one training slot of a program day to a row of the programtrainings table. An instance
 * comes from an XML element when a program is imported, from a cursor row when read back, or as a
 * copy moved to another day. save then inserts it as a new row and keeps the generated id. The
 * static helpers create or upgrade the table, delete all rows of a program and list the trainings
 * of one program day.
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

public class ProgramTraining extends XmlHelper
{
    private static final String TABLE_NAME = "programtrainings";

    /**
     * The schema already has hour and minute, so a table created here must not also go through
     * alterAddTime, which would try to add them a second time.
     */
    private static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " program_id INTEGER, " +
            " day_id INTEGER, " +
            " training_class INTEGER, " +
            " training_id INTEGER, " +
            " duration FLOAT, " +
            " hour INTEGER, " +
            " minute INTEGER " +
            " )";

    /**
     * Hour and minute are added by separate statements because execSQL runs only one statement per
     * call.
     */
    private static final String ALTER_TABLE_ADD_HOUR =
        "ALTER TABLE " + TABLE_NAME + " ADD hour INTEGER; ";

    private static final String ALTER_TABLE_ADD_MINUTE =
        "ALTER TABLE " + TABLE_NAME + " ADD minute INTEGER;";

    private long mId;

    private long mProgramId;
    private int mDayId;

    private long mTrainingId;
    private int mTrainingClass;
    private float mDuration;
    private int mHour;
    private int mMinute;

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        mId = id;
    }

    public long getProgramId()
    {
        return mProgramId;
    }

    public void setProgramId(long programId)
    {
        mProgramId = programId;
    }

    public int getDayId()
    {
        return mDayId;
    }

    public void setDayId(int dayId)
    {
        mDayId = dayId;
    }

    public long getTrainingId()
    {
        return mTrainingId;
    }

    public void setTrainingId(long trainingId)
    {
        mTrainingId = trainingId;
    }

    public int getTrainingClass()
    {
        return mTrainingClass;
    }

    public void setTrainingClass(int trainingClass)
    {
        mTrainingClass = trainingClass;
    }

    public float getDuration()
    {
        return mDuration;
    }

    public void setDuration(float duration)
    {
        mDuration = duration;
    }

    public int getHour()
    {
        return mHour;
    }

    public void setHour(int hour)
    {
        mHour = hour;
    }

    public int getMinute()
    {
        return mMinute;
    }

    public void setMinute(int minute)
    {
        mMinute = minute;
    }

    public ProgramTraining()
    {
    }

    /**
     * Program and day come from the caller, not the XML; the other fields are read from the node
     * through the inherited XmlHelper parsers.
     */
    public ProgramTraining(long programId, int dayId, Element node)
        throws ObjectParseException
    {
        mProgramId = programId;
        mDayId = dayId;
        mTrainingClass = tryParseInt(node, "trainingClass", null);
        // The training id is parsed as an int and widened to the long field.
        mTrainingId = tryParseInt(node, "id", null);
        mDuration = tryParseFloat(node, "duration", null);
        mHour = tryParseInt(node, "hour", null);
        // The XML key for minutes is "min", unlike the "minute" column.
        mMinute = tryParseInt(node, "min", null);
    }

    /**
     * Expects a cursor positioned on a row that has every column named here, as the all-column
     * query in getTrainings provides; a missing column gives index -1.
     */
    public ProgramTraining(Cursor cursor)
    {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mProgramId = cursor.getLong(cursor.getColumnIndex("program_id"));
        mDayId = cursor.getInt(cursor.getColumnIndex("day_id"));
        mTrainingId = cursor.getLong(cursor.getColumnIndex("training_id"));
        mTrainingClass = cursor.getInt(cursor.getColumnIndex("training_class"));
        mDuration = cursor.getFloat(cursor.getColumnIndex("duration"));
        mHour = cursor.getInt(cursor.getColumnIndex("hour"));
        mMinute = cursor.getInt(cursor.getColumnIndex("minute"));
    }

    /**
     * Copies a training onto another day of the same program; mId stays 0 until save inserts the
     * copy as its own row.
     */
    public ProgramTraining(int dayId, ProgramTraining item)
    {
        mProgramId = item.mProgramId;
        mDayId = dayId;
        mTrainingClass = item.mTrainingClass;
        mTrainingId = item.mTrainingId;
        mDuration = item.mDuration;
        mHour = item.mHour;
        mMinute = item.mMinute;
    }

    public void save(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("program_id", mProgramId);
        values.put("day_id", mDayId);
        values.put("training_id", mTrainingId);
        values.put("training_class", mTrainingClass);
        values.put("duration", mDuration);
        values.put("hour", mHour);
        values.put("minute", mMinute);

        // insert returns the new row id, or -1 if the insert failed, so mId is -1 after a failure.
        mId = db.insert(TABLE_NAME, null, values);
    }

    public static void clearByProgram(SQLiteDatabase db, long programId)
    {
        // Removes the program's trainings for all of its days, not just one.
        db.delete(TABLE_NAME, "program_id=?", new String[] {"" + programId});
    }

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLE);
    }

    // Upgrades an older table that lacks the hour and minute columns
    public static void alterAddTime(SQLiteDatabase db)
    {
        db.execSQL(ALTER_TABLE_ADD_HOUR);
        db.execSQL(ALTER_TABLE_ADD_MINUTE);
    }

    /**
     * Rows come back in no set order since no ORDER BY is given; dayId is a long here though days
     * are stored from an int.
     */
    public static List<ProgramTraining> getTrainings(SQLiteDatabase db, long programId, long dayId)
    {
        ArrayList<ProgramTraining> result = new ArrayList<ProgramTraining>();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                "program_id=? AND day_id=?",
                new String[]{ programId + "", dayId + ""},
                null,
                null,
                null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            result.add(new ProgramTraining(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

}
