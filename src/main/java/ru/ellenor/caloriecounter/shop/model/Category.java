/*
 * Stores shop catalog categories as a parent-linked tree in their own SQLite table on the History
 * database and reads that tree one level at a time. createTable must run before replace or any
 * query. Rows are keyed by the text id, so saving a category with an existing id overwrites it.
 * getTopLevelCategories returns the roots and getSubCategories the direct children of one id;
 * walking deeper is up to the caller, as Offer.addSubtree does.
 */
package ru.ellenor.caloriecounter.shop.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.ellenor.caloriecounter.History;

/**
 * A shop catalog category. "categories" is the food table, so the shop keeps its own.
 */
public class Category {

    private static final String TABLE_CATEGORIES = "shop_categories";
    private static final String CATEGORY_ID = "_id";
    private static final String CATEGORY_PARENT_ID = "parent_id";
    private static final String CATEGORY_NAME = "name";

    /**
     * Ids are TEXT, not integers, and parent_id has no foreign key, so a child can name a parent
     * that is not stored.
     */
    private static final String CREATE_CATEGORIES = "CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORIES + "(" +
            CATEGORY_ID + " TEXT PRIMARY KEY, " +
            CATEGORY_PARENT_ID + " TEXT, " +
            CATEGORY_NAME + " TEXT)";

    private String id;
    private String parentId;
    private String name;

    public Category(String id, String parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        // A null name reads as "", so callers can display or compare it without a null check.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_CATEGORIES);
    }

    /**
     * Inserts the category or replaces the row with the same id.
     */
    public void replace() {
        ContentValues values = new ContentValues();
        values.put(CATEGORY_ID, id);
        values.put(CATEGORY_PARENT_ID, parentId);
        values.put(CATEGORY_NAME, name);
        // SQLiteDatabase.replace deletes any row with the same primary key and inserts the new
        // one; on error it returns -1 rather than throwing.
        History.getInstance().getDatabase().replace(TABLE_CATEGORIES, null, values);
    }

    /**
     * Top level: no parentId attribute (null) or an empty one.
     */
    public static List<Category> getTopLevelCategories() {
        // Both tests are needed because a missing parent may be stored either as NULL or as an
        // empty string.
        return query(CATEGORY_PARENT_ID + " IS NULL OR " + CATEGORY_PARENT_ID + " = ''", null);
    }

    public static List<Category> getSubCategories(String id) {
        // Direct children only; an id with no children gives an empty list.
        return query(CATEGORY_PARENT_ID + " = ?", new String[]{id});
    }

    private static List<Category> query(String selection, String[] args) {
        List<Category> categories = new ArrayList<Category>();
        Cursor cursor = History.getInstance().getDatabase().query(TABLE_CATEGORIES,
                new String[]{CATEGORY_ID, CATEGORY_PARENT_ID, CATEGORY_NAME}, selection, args, null, null, null);
        // Column indexes follow the projection above: 0 id, 1 parent id, 2 name.
        while (cursor.moveToNext()) {
            categories.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return categories;
    }
}
