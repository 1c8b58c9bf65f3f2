/*
 * Holds one ingredient line of a recipe, a food id with a weight and a note. It moves between a
 * product XML element, the recipesources table and a Cursor row. Recipe builds these while parsing
 * and saves them through saveSources. Each row carries both the book id and the recipe id, so all
 * sources of a book can be removed at once.
 */
package ru.ellenor.caloriecounter.recipe.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.w3c.dom.Element;

import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class RecipeSource extends XmlHelper {

    private final static String TABLE_NAME = "recipesources";
    private final static String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME +" (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " bookid INTEGER, "+
            " recipeid INTEGER, "+
            " foodid INTEGER, "+
            " weight INTEGER, "+
            " note TEXT "+
            " )";

    private long mId;
    private long mBookId;
    private long mRecipeId;
    private long mFoodId;
    private int mWeight;
    private String mNote;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getBookId() {
        return mBookId;
    }

    public void setBookId(long bookId) {
        mBookId = bookId;
    }

    public long getRecipeId() {
        return mRecipeId;
    }

    public void setRecipeId(long recipeid) {
        mRecipeId = recipeid;
    }

    public long getFoodId() {
        return mFoodId;
    }

    public void setFoodId(long foodid) {
        mFoodId = foodid;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public RecipeSource() {
    }

    public RecipeSource(Cursor cur) {
        mId = cur.getLong(cur.getColumnIndex("_id"));
        mBookId = cur.getLong(cur.getColumnIndex("bookid"));
        mRecipeId = cur.getLong(cur.getColumnIndex("recipeid"));
        mFoodId = cur.getLong(cur.getColumnIndex("foodid"));
        mWeight = cur.getInt(cur.getColumnIndex("weight"));
        mNote = cur.getString(cur.getColumnIndex("note"));
    }

    /**
     * No id is read from XML here, so mId stays 0 until save. food_id and weight go through the
     * parse helpers, and a missing note becomes an empty string from getAttribute.
     */
    public RecipeSource(long bookId, long recipeId, Element source) throws ObjectParseException {
        mBookId = bookId;
        mRecipeId = recipeId;
        mFoodId = tryParseLong(source, "food_id", "recipe source food id");
        mWeight = tryParseInt(source, "weight", "recipe source weight");
        mNote = source.getAttribute("note");
    }

    /**
     * No _id is supplied, so SQLite assigns one through AUTOINCREMENT, and insert returns it into
     * mId, or -1 on failure.
     */
    public void save(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("bookid", mBookId);
        values.put("recipeid", mRecipeId);
        values.put("foodid", mFoodId);
        values.put("weight", mWeight);
        values.put("note", mNote);
        mId = db.insert(TABLE_NAME, null, values);

    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Deletes every source row that belongs to the given book.
     */
    public static void clearByBookId(SQLiteDatabase db, long id) {
        db.delete(TABLE_NAME, "bookid=?", new String[]{id+""});
    }

}
