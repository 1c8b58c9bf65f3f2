package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.ellenor.caloriecounter.utils.ObjectParseException;

/**
 * Represents a single training program tip.
 */
public class ProgramTip {

    private static final String TABLE_NAME = "programtips";
    /**
     * program_id only refers to a program row and has no foreign key constraint. Tips are removed
     * only through clearByProgram.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " program_id INTEGER, " // Program database id
                    + " tip TEXT " // Program tip
                    + " )";

    private long mId, mProgramId;
    private String mTip;

    /**
     * @return program tip database ID
     */
    public long getId() {
        return mId;
    }

    /**
     * Set program tip database ID
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * @return program database ID
     */
    public long getProgramId() {
        return mProgramId;
    }

    /**
     * Set program database ID
     */
    public void setProgramId(long id) {
        mProgramId = id;
    }

    /**
     * @return program tip text
     */
    public String getTip() {
        return mTip;
    }

    /**
     * Set program tip text
     */
    public void setTip(String tip) {
        mTip = tip;
    }

    /**
     * Create empty program tip
     */
    public ProgramTip() {

    }

    /**
     * Create tip from its XML definition
     *
     * @param programId Database ID of the program
     */
    public ProgramTip(long programId, Element elemTip) throws ObjectParseException {
        mProgramId = programId;
        // If there is no text element, item(0) returns null and getTextContent throws. That
        // exception is caught and reported as ObjectParseException. Only the first text element
        // found among all descendants is used.
        try {
            Element elemText =
                    (Element) elemTip.getElementsByTagName("text").item(0);
            mTip = elemText.getTextContent();
        } catch (Exception e) {
            throw new ObjectParseException("Failed to initialize tip: "
                    + elemTip.getBaseURI());
        }
    }

    /**
     * Create tip stored in SQLite database
     *
     * @param cursor Cursor pointing to program tip
     */
    public ProgramTip(Cursor cursor) {
        // The cursor must already be positioned on a row. It is neither moved nor closed here.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mProgramId = cursor.getLong(cursor.getColumnIndex("program_id"));
        mTip = cursor.getString(cursor.getColumnIndex("tip"));
    }

    /**
     * Save tip to database
     */
    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("program_id", mProgramId);
        values.put("tip", mTip);

        // _id is left out so SQLite assigns it. mId then takes the new row ID, or -1 if the insert
        // fails.
        mId = db.insert(TABLE_NAME, null, values);
    }

    /**
     * Delete all tips for the program
     *
     * @param db Program tips database
     */
    public static void clearByProgram(SQLiteDatabase db, long programId) {
        // Deletes every tip row with this program_id, even when none exist.
        db.delete(TABLE_NAME, "program_id=?", new String[]{"" + programId});
    }

    /**
     * Create tip table
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Get tips for program
     *
     * @param db Database
     * @param programId Program ID
     */
    public static List<ProgramTip> getTips(SQLiteDatabase db, long programId) {
        // Obtain tips
        List<ProgramTip> ingredients = new ArrayList<ProgramTip>();

        // No order is given, so SQLite may return tips in any order.
        Cursor c =
                db.query(TABLE_NAME, null, "program_id=?", new String[]{"" + programId}, null, null,
                        null);
        // An empty result leaves isAfterLast true at once and returns an empty list.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            ingredients.add(new ProgramTip(c));
        c.close();

        return ingredients;
    }

}
