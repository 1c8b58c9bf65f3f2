/*
 * Maps one recipe between three forms: a recipe XML element, a row of the recipes table, and a
 * Cursor positioned on such a row. Parsing an element also builds the recipe's RecipeSource list
 * from its product entries. RecipeBook.saveRecipes calls save and then saveSources for each
 * recipe. The bookid column ties rows to their book, and clearByBookId uses it to drop every
 * recipe of a book at once.
 */
package ru.ellenor.caloriecounter.recipe.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class Recipe extends XmlHelper {

    private final static String TABLE_NAME = "recipes";
    private final static String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME +" (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " bookid INTEGER, "+
            " foodid INTEGER, "+
            " name TEXT, "+
            " weight INTEGER, "+
            " cooktime TEXT, "+
            " complexity INT, "+
            " image TEXT, "+
            " description TEXT, "+
            " cooking TEXT "+
            " )";

    private long mId;
    private long mBookId;
    private long mFoodId;
    private String mName;
    private int mWeight;
    private String mCookTime;
    private int mComplexity;
    private String mImage;
    private String mDescription;
    private String mCooking;
    /**
     * Filled only by the XML constructor; a recipe read from a Cursor has an empty list. sources()
     * returns this same list object.
     */
    private List<RecipeSource> mSources = new ArrayList<>();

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

    public long getFoodId() {
        return mFoodId;
    }

    public void setFoodId(long foodid) {
        mFoodId = foodid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    public String getCookTime() {
        return mCookTime;
    }

    public void setCookTime(String cooktime) {
        mCookTime = cooktime;
    }

    public int getComplexity() {
        return mComplexity;
    }

    public void setComplexity(int complexity) {
        mComplexity = complexity;
    }

    public String getImagePath() {
        return mImage;
    }

    public void setImagePath(String image) {
        mImage = image;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCooking() {
        return mCooking;
    }

    public void setCooking(String cooking) {
        mCooking = cooking;
    }

    public List<RecipeSource> sources() {
        return mSources;
    }

    public Recipe() {
    }

    /**
     * Reads the row the cursor is currently on, by column name. Positioning and closing the cursor
     * are left to the caller.
     */
    public Recipe(Cursor cur) {

        mId = cur.getLong(cur.getColumnIndex("_id"));
        mBookId = cur.getLong(cur.getColumnIndex("bookid"));
        mFoodId = cur.getLong(cur.getColumnIndex("foodid"));
        mName = cur.getString(cur.getColumnIndex("name"));
        mWeight = cur.getInt(cur.getColumnIndex("weight"));
        mCookTime = cur.getString(cur.getColumnIndex("cooktime"));
        mComplexity = cur.getInt(cur.getColumnIndex("complexity"));
        mImage = cur.getString(cur.getColumnIndex("image"));
        mDescription = cur.getString(cur.getColumnIndex("description"));
        mCooking = cur.getString(cur.getColumnIndex("cooking"));

    }

    /**
     * The recipe id comes from the element's id attribute and is passed to every source, so
     * sources link to the recipe before anything is saved. An ObjectParseException from a required
     * numeric attribute lets RecipeBook skip just this recipe.
     */
    public Recipe(long bookId, Element element) throws ObjectParseException {

        mId = tryParseLong(element, "id", "recipe id");
        mBookId = bookId;
        mFoodId = tryParseLong(element, "food_id", "recipe food id");
        mName = element.getAttribute("name");
        mWeight = tryParseInt(element, "weight", "recipe weight");
        mCookTime = element.getAttribute("cook_time");
        mComplexity = tryParseInt(element, "complexity", "recipe complexity");
        mImage = element.getAttribute("image");

        // getElementsByTagName searches all descendants, so the first description at any depth is
        // used. Without one the text is an empty string rather than null.
        NodeList description = element.getElementsByTagName("description");
        if (description.getLength() == 0) {
            mDescription = "";
        }
        else {
            mDescription = description.item(0).getTextContent();
        }

        NodeList cooking = element.getElementsByTagName("cooking");
        if (cooking.getLength() == 0) {
            mCooking = "";
        }
        else {
            mCooking = cooking.item(0).getTextContent();
        }

        // Only the first source element is read, and product elements at any depth inside it
        // become sources. A recipe without a source element has no sources.
        NodeList sources = element.getElementsByTagName("source");
        if (sources.getLength() == 0) {
            return;
        }

        Element sourcelist = (Element) sources.item(0);
        NodeList products = sourcelist.getElementsByTagName("product");
        for (int i = 0; i < products.getLength(); i++) {
            Element el = (Element) products.item(i);
            // A product whose RecipeSource parse throws is dropped, and the remaining products are
            // still read.
            try {
                mSources.add(new RecipeSource(bookId, mId, el));
            }
            catch (ObjectParseException e) {
                continue;
            }
        }

    }

    /**
     * The XML id is written as the explicit _id, so any existing row with that id must be removed
     * first. insert returns the new row id, or -1 on failure, and that value replaces mId.
     */
    public void save(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("_id", mId);
        values.put("bookid", mBookId);
        values.put("foodid", mFoodId);
        values.put("name", mName);
        values.put("weight", mWeight);
        values.put("cooktime", mCookTime);
        values.put("complexity", mComplexity);
        values.put("image", mImage);
        values.put("description", mDescription);
        values.put("cooking", mCooking);
        mId = db.insert(TABLE_NAME, null, values);

    }

    /**
     * Each source already holds the recipe id taken from XML, so linking does not depend on the
     * value save stored in mId.
     */
    public void saveSources(SQLiteDatabase db) {
        for (int i = 0; i < mSources.size(); i++) {
            mSources.get(i).save(db);
        }
    }

    /**
     * The statement has no IF NOT EXISTS, so it fails if the recipes table already exists.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Deletes every recipe row of the given book; the id is bound as a string argument.
     */
    public static void clearByBookId(SQLiteDatabase db, long id) {
        db.delete(TABLE_NAME, "bookid=?", new String[]{id+""});
    }

}
