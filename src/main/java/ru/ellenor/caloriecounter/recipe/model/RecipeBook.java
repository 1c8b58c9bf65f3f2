/*
 * Represents a recipe book and converts it between its XML file, the recipebooks table and a
 * Cursor row. The XML constructor parses the book attributes, the description and every recipe
 * element into Recipe objects. After save writes the book row, saveRecipes writes those recipes
 * together with their sources. The database constructor loads one stored book by id, which is how
 * RecipeLoader reads the local version. It shares init with the Cursor constructor for the column
 * mapping.
 */
package ru.ellenor.caloriecounter.recipe.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class RecipeBook extends XmlHelper {

    private final static String TABLE_NAME = "recipebooks";
    private final static String CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME +" (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
            " timestamp INTEGER, "+
            " version INTEGER, "+
            " name TEXT, "+
            " description TEXT, "+
            " author TEXT, "+
            " icon TEXT, "+
            " price INTEGER, "+
            " hidden INTEGER, "+
            " minversion INTEGER, "+
            " popularity INTEGER "+
            " )";

    private long mId;
    private long mTimestamp;
    private int mVersion;
    private String mName;
    private String mDescription;
    private String mAuthor;
    private String mIcon;
    private int mPrice;
    private boolean mHidden;
    private int mMinVersion;
    private int mPopularity;
    /**
     * Filled only when parsing XML; books loaded from the database start with an empty list.
     */
    private List<Recipe> mRecipes = new ArrayList<>();

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public int getMinVersion() {
        return mMinVersion;
    }

    public void setMinVersion(int minVersion) {
        mMinVersion = minVersion;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public void setPopularity(int popularity) {
        mPopularity = popularity;
    }

    public List<Recipe> getRecipes() {
        return mRecipes;
    }

    public RecipeBook() {
    }

    /**
     * id and version are read through the parse helpers with a label for their error. popularity,
     * price, hidden and minVersion are passed a null label. A recipe that fails to parse is
     * skipped rather than failing the whole book.
     */
    public RecipeBook(Element document) throws ObjectParseException {

        mId = tryParseLong(document, "id", "recipe ID");

        // The date attribute is parsed as year-month-day in the default time zone, then stored as
        // epoch seconds by dividing the milliseconds by 1000. A missing attribute gives an empty
        // string, which fails to parse. Every failure is reported with the document's base URI.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            mTimestamp = format.parse(document.getAttribute("date")).getTime() / 1000;
        }
        catch (Exception e) {
            throw new ObjectParseException("Failed to parse recipe book date: "+document.getBaseURI());
        }

        mName = document.getAttribute("name");
        mVersion = tryParseInt(document, "version", "recipe book version");
        mAuthor = document.getAttribute("author");
        mIcon = document.getAttribute("icon");
        mPopularity = tryParseInt(document, "popularity", null);
        mPrice = tryParseInt(document, "price", null);
        // Any nonzero value marks the book hidden.
        mHidden = tryParseInt(document, "hidden", null) != 0;
        mMinVersion = tryParseInt(document, "minVersion", null);

        // The first main_description at any depth supplies the text; without one an empty string
        // is stored.
        NodeList description = document.getElementsByTagName("main_description");
        if (description.getLength() == 0) {
            mDescription = "";
        }
        else {
            mDescription = description.item(0).getTextContent();
        }

        // Matches recipe elements at any depth under the root, and each recipe is given this
        // book's id.
        NodeList recipes = document.getElementsByTagName("recipe");
        for (int i = 0; i < recipes.getLength(); i++) {

            Element recipe = (Element) recipes.item(i);
            try {
                mRecipes.add(new Recipe(mId, recipe));
            }
            catch (ObjectParseException e) {
                continue;
            }

        }

    }

    /**
     * Loads the stored book with this _id. With no matching row, the cursor is closed before
     * ObjectNotFoundException is thrown, and RecipeLoader.needUpdate treats that as a book not yet
     * installed.
     */
    public RecipeBook(SQLiteDatabase db, long id) throws ObjectNotFoundException {

        mId = id;
        Cursor cur = db.query(TABLE_NAME, null, "_id=?", new String[]{id+""}, null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            throw new ObjectNotFoundException("Failed to find recipe book id "+id);
        }
        init(cur);
        cur.close();

    }

    public RecipeBook(Cursor cur) {
        init(cur);
    }

    /**
     * Maps columns by name from the cursor's current row. hidden is stored as an integer, and any
     * nonzero value reads back as true.
     */
    private void init(Cursor cur) {

        mId = cur.getLong(cur.getColumnIndex("_id"));
        mTimestamp = cur.getLong(cur.getColumnIndex("timestamp"));
        mVersion = cur.getInt(cur.getColumnIndex("version"));
        mName = cur.getString(cur.getColumnIndex("name"));
        mDescription = cur.getString(cur.getColumnIndex("description"));
        mAuthor = cur.getString(cur.getColumnIndex("author"));
        mIcon = cur.getString(cur.getColumnIndex("icon"));
        mPrice = cur.getInt(cur.getColumnIndex("price"));
        mHidden = cur.getInt(cur.getColumnIndex("hidden")) != 0;
        mMinVersion = cur.getInt(cur.getColumnIndex("minversion"));
        mPopularity = cur.getInt(cur.getColumnIndex("popularity"));

    }

    /**
     * The book's id is inserted as the explicit _id, so a row with the same id has to be deleted
     * first. mId is then replaced by the row id insert returns, or -1 if the insert failed.
     */
    public void save(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("_id", mId);
        values.put("timestamp", mTimestamp);
        values.put("version", mVersion);
        values.put("name", mName);
        values.put("description", mDescription);
        values.put("author", mAuthor);
        values.put("icon", mIcon);
        values.put("price", mPrice);
        values.put("hidden", mHidden?1:0);
        values.put("minversion", mMinVersion);
        values.put("popularity", mPopularity);
        mId = db.insert(TABLE_NAME, null, values);

    }

    /**
     * Writes each recipe and then that recipe's sources, in list order.
     */
    public void saveRecipes(SQLiteDatabase db) {
        for (int i = 0; i < mRecipes.size(); i++) {
            Recipe recipe = mRecipes.get(i);
            recipe.save(db);
            recipe.saveSources(db);
        }
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Removes only the book row; recipes and sources are deleted through their own clearByBookId
     * methods.
     */
    public static void clearById(SQLiteDatabase db, long id) {
        db.delete(TABLE_NAME, "_id=?", new String[]{id+""});
    }

}
