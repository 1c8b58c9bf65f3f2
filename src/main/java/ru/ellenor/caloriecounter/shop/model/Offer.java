/*
 * Keeps shop offers in one SQLite table on the History database, writes them through a compiled
 * statement and reads them back by id, by category or through a name filter. Category membership
 * is flattened into one text column wrapped in commas, which lets a LIKE pattern match a whole id.
 * filterOffers uses Category to collect a category subtree and then filters every stored offer in
 * Java. createTable must run before any other call, and one statement from createOfferStatement
 * can serve many replace calls because replace clears its bindings first.
 */
package ru.ellenor.caloriecounter.shop.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ellenor.caloriecounter.History;

/**
 * A shop offer (product). Its category ids are kept in one column as ",id1,id2,".
 */
public class Offer {

    private static final String TABLE_OFFERS = "shop_offers";
    /**
     * This order fixes both the bind positions in replace and the cursor indexes in query, so all
     * three must change together.
     */
    private static final String[] COLUMNS = {"_id", "available", "url", "price", "currency_id",
            "picture_url", "name", "description", "category_ids"};

    private static final String CREATE_OFFERS = "CREATE TABLE IF NOT EXISTS " + TABLE_OFFERS + "(" +
            "_id TEXT PRIMARY KEY, available INTEGER, url TEXT, price TEXT, currency_id TEXT, " +
            "picture_url TEXT, name TEXT, description TEXT, category_ids TEXT)";

    /**
     * One placeholder per column; INSERT OR REPLACE overwrites a row with the same _id.
     */
    private static final String INSERT_OFFER = "INSERT OR REPLACE INTO " + TABLE_OFFERS + "(" +
            TextUtils.join(",", COLUMNS) + ") VALUES (?,?,?,?,?,?,?,?,?)";

    private String id;
    private boolean available;
    private String url;
    private String price;
    private String currencyId;
    private String pictureUrl;
    private String name;
    private String description;
    /**
     * Starts as an empty mutable list so query can append ids to it; setCategoryIds swaps in the
     * caller's list itself.
     */
    private List<String> categoryIds = new ArrayList<String>();

    public Offer() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_OFFERS);
    }

    public static SQLiteStatement createOfferStatement() {
        return History.getInstance().getDatabase().compileStatement(INSERT_OFFER);
    }

    /**
     * Inserts the offer or replaces the row with the same id, through createOfferStatement().
     */
    public void replace(SQLiteStatement statement) {
        // Ids are wrapped in commas, e.g. ["5", "12"] becomes ",5,12," and an empty list becomes
        // ",,".
        String[] values = {id, available ? "1" : "0", url, price, currencyId, pictureUrl, name, description,
                "," + TextUtils.join(",", categoryIds) + ","};
        // Clears the values left by the previous offer, so a reused statement carries nothing
        // over.
        statement.clearBindings();
        for (int i = 0; i < values.length; i++) {
            // Positions are 1-based, and bindString does not accept null, so null fields are bound
            // as SQL NULL.
            if (values[i] == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, values[i]);
            }
        }
        statement.executeInsert();
    }

    public static Offer getOfferById(String id) {
        List<Offer> offers = query("_id = ?", new String[]{id});
        // _id is the primary key, so at most one row matches; null when none does.
        return offers.isEmpty() ? null : offers.get(0);
    }

    public static List<Offer> getOffersInCategory(String categoryId) {
        // The commas on both sides match whole ids only: for id 5 the pattern "%,5,%" matches
        // ",5,12," but not ",15,".
        return query("category_ids LIKE ?", new String[]{"%," + categoryId + ",%"});
    }

    /**
     * In the order of ids; unknown ids are skipped.
     */
    public static List<Offer> getOffersInList(List<String> ids) {
        // One lookup per id keeps the order of ids; a repeated id gives the same offer twice.
        List<Offer> offers = new ArrayList<Offer>();
        for (String id : ids) {
            Offer offer = getOfferById(id);
            if (offer != null) {
                offers.add(offer);
            }
        }
        return offers;
    }

    public static boolean isOffersExist() {
        // Counts rows without loading them.
        return DatabaseUtils.queryNumEntries(History.getInstance().getDatabase(), TABLE_OFFERS) > 0;
    }

    /**
     * Offers whose name contains text (case-insensitive, compared in Java since SQLite LIKE folds
     * only ASCII) within the category parentCategoryId and its sub-categories; null or "" = all.
     */
    public static List<Offer> filterOffers(String text, String parentCategoryId) {
        Set<String> categoryIds = null;
        // A null or empty parent leaves categoryIds null, which the loop below reads as no
        // category filter.
        if (!TextUtils.isEmpty(parentCategoryId)) {
            categoryIds = new HashSet<String>();
            addSubtree(parentCategoryId, categoryIds);
        }
        List<Offer> offers = new ArrayList<Offer>();
        // All offers are loaded and matched in memory, since the case-insensitive name test runs
        // in Java.
        for (Offer offer : query(null, null)) {
            if (offer.getName().toLowerCase().contains(text.toLowerCase())
                    && (categoryIds == null || !Collections.disjoint(categoryIds, offer.getCategoryIds()))) {
                offers.add(offer);
            }
        }
        return offers;
    }

    private static void addSubtree(String categoryId, Set<String> ids) {
        // Set.add returns false for an id already collected, which ends the recursion when a
        // category is reached twice or the parent links form a cycle.
        if (ids.add(categoryId)) {
            for (Category category : Category.getSubCategories(categoryId)) {
                addSubtree(category.getId(), ids);
            }
        }
    }

    private static List<Offer> query(String selection, String[] args) {
        List<Offer> offers = new ArrayList<Offer>();
        Cursor cursor = History.getInstance().getDatabase().query(TABLE_OFFERS, COLUMNS, selection, args,
                null, null, null);
        while (cursor.moveToNext()) {
            Offer offer = new Offer();
            offer.setId(cursor.getString(0));
            // available is stored as 1 or 0.
            offer.setAvailable(cursor.getInt(1) != 0);
            offer.setUrl(cursor.getString(2));
            offer.setPrice(cursor.getString(3));
            offer.setCurrencyId(cursor.getString(4));
            offer.setPictureUrl(cursor.getString(5));
            offer.setName(cursor.getString(6));
            offer.setDescription(cursor.getString(7));
            // ",5,12," splits into "", "5" and "12"; the empty piece from the leading comma is
            // skipped, and String.split already drops the trailing one.
            for (String categoryId : cursor.getString(8).split(",")) {
                if (!categoryId.isEmpty()) {
                    offer.getCategoryIds().add(categoryId);
                }
            }
            offers.add(offer);
        }
        cursor.close();
        return offers;
    }
}
