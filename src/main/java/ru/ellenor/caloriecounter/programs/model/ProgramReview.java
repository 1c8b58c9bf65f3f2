package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

/**
 * Represents a single training program review.
 */
public class ProgramReview extends XmlHelper {

    private static final String TABLE_NAME = "programreviews";

    /**
     * program_id only refers to a program row and has no foreign key constraint. Reviews are not
     * removed with their program unless clearByProgram is called.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "timestamp INTEGER, " // Time, when review was created
                    + " program_id INTEGER, " // Program database id
                    + " review TEXT, " + // Review text
                    " author TEXT, " + // Review author
                    " rating INTEGER " + // Rating of the program
                    " )";

    private long mId, mProgramId, mTimestamp;
    private String mReview, mAuthor;
    private int mRating;

    /**
     * @return review database ID
     */
    public long getId() {
        return mId;
    }

    /**
     * Set review database ID
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * @return reviewed program database ID
     */
    public long getProgramId() {
        return mProgramId;
    }

    /**
     * Set reviewed program database ID
     */
    public void setProgramId(long id) {
        mProgramId = id;
    }

    /**
     * @return program review creation timestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Set the creation timestamp
     */
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * @return review text
     */
    public String getReview() {
        return mReview;
    }

    /**
     * Set review text
     */
    public void setReview(String review) {
        mReview = review;
    }

    /**
     * @return review author
     */
    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Set review author
     */
    public void setAuthor(String author) {
        mAuthor = author;
    }

    /**
     * @return program review rating
     */
    public int getRating() {
        return mRating;
    }

    /**
     * Set program review rating
     */
    public void setRating(int rating) {
        mRating = rating;
    }

    /**
     * Create empty program review
     */
    public ProgramReview() {

    }

    /**
     * Create review from its XML definition
     *
     * @param programId Database ID of the program
     */
    public ProgramReview(long programId, Element elemReview) throws ObjectParseException {
        // The review text comes from the "text" attribute, not from element content as with tips.
        mProgramId = programId;
        mAuthor = elemReview.getAttribute("author");
        mReview = elemReview.getAttribute("text");
        mRating = tryParseInt(elemReview, "rating", "review rating");
        // The date is stored in seconds to match the table's timestamp column.
        mTimestamp = tryParseDate(elemReview, "date", "review date").getTime() / 1000;
    }

    /**
     * Create review stored in SQLite database
     *
     * @param cursor Cursor pointing to program review
     */
    public ProgramReview(Cursor cursor) {
        // The cursor must already be positioned on a row. It is neither moved nor closed here.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        mProgramId = cursor.getLong(cursor.getColumnIndex("program_id"));
        mAuthor = cursor.getString(cursor.getColumnIndex("author"));
        mReview = cursor.getString(cursor.getColumnIndex("review"));
        mRating = cursor.getInt(cursor.getColumnIndex("rating"));
    }

    /**
     * Save review to database
     */
    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        // _id is left out so SQLite assigns it. mId then takes the new row ID, or -1 if the insert
        // fails.
        values.put("timestamp", mTimestamp);
        values.put("program_id", mProgramId);
        values.put("author", mAuthor);
        values.put("review", mReview);
        values.put("rating", mRating);

        mId = db.insert(TABLE_NAME, null, values);
    }

    /**
     * Delete all program reviews for this program
     *
     * @param db Program reviews database
     */
    public static void clearByProgram(SQLiteDatabase db, long programId) {
        // Deletes every review row with this program_id, even when none exist.
        db.delete(TABLE_NAME, "program_id=?", new String[]{"" + programId});
    }

    /**
     * Create review table
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Get reviews for program
     *
     * @param db Database
     * @param programId Program ID
     */
    public static List<ProgramReview> getReviews(SQLiteDatabase db, long programId) {
        // Obtain reviews
        List<ProgramReview> reviews = new ArrayList<ProgramReview>();

        // No order is given, so SQLite may return reviews in any order.
        Cursor c =
                db.query(TABLE_NAME, null, "program_id=?", new String[]{"" + programId}, null, null,
                        null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            reviews.add(new ProgramReview(c));
        c.close();

        return reviews;
    }

}
