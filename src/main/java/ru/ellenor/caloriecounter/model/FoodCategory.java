package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;

/**
 * Represent category for food
 */
public class FoodCategory {
    /**
     * Maximum number of elements in search result
     */
    private final static int MAX_SEARCH_COUNT = 200;
    /**
     * Count of elements in current search result
     */
    private static int searchCount = 0;

    /**
     * Constant for SQL table for food categories
     */
    private static final String TABLE_FOOD_CATEGORIES = "categories";

    /**
     * Columns in food categories table
     */
    private static final String CATEGORY_NAME = "name";
    /**
     * Holds the parent category's _id. Zero marks a top-level row, and getFlatCategories treats
     * zero as having no parent.
     */
    private static final String CATEGORY_PARENT = "parent";

    /**
     * Statement for creating categories table
     */
    private static final String CREATE_FOOD_CATEGORIES = "CREATE TABLE IF NOT EXISTS "+TABLE_FOOD_CATEGORIES+"(" +
            BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CATEGORY_PARENT + " INTEGER NOT NULL, "
            + CATEGORY_NAME + " TEXT NOT NULL);";

    /**
    * Subcategories of current category
    */
    private ArrayList<FoodCategory> mCategories;

    /**
     * Parent of this category
     */
    private FoodCategory mParent;

    /**
     * Name of category
     */
    private String mName;

    /**
     * ID number of category
     */
    private long mID;

    /**
     * ID number of parent category
     */
    private long mParentID;

    /**
     * Available foods in this category
     */
    private ArrayList<Food> mFoods;

    /**
     * Creates empty category without parent
     */
    public FoodCategory() {
        mParent = null;

        // An ID of zero means the category has no saved row. saveData skips such categories and
        // returns 0.
        mID = 0;
        mParentID = 0;
        mName = "";

        mCategories = new ArrayList<FoodCategory>();
        mFoods = new ArrayList<Food>();
    }

    /**
     * Set parent category
     * @param parent new parent
     */
    public FoodCategory(FoodCategory parent) {
        mParent = parent;
        mCategories = new ArrayList<FoodCategory>();
    }

    /**
     * Copy information from cursor into the category
     * @param cursor information source
     */
    public void init(Cursor cursor) {
        // Column order must match the query: _id, parent, name. The column arrays in loadChildren
        // and getFlatCategories use this order.
        mID = cursor.getLong(0);
        mParentID = cursor.getLong(1);
        mName = cursor.getString(2);
    }

    /**
     * Copy information from cursor into the category
     * @param parentCategory new parent
     * @param cursor information source
     */
    public FoodCategory(FoodCategory parentCategory, Cursor cursor) {
        mParent = parentCategory;

        mID = 0;
        mParentID = 0;
        mName = "";

        mCategories = new ArrayList<FoodCategory>();
        mFoods = new ArrayList<Food>();

        init(cursor);
    }

    /**
     * Copy information from XML node into category and finds subcategories
     * @param parent new parent
     * @param node contains category information and category list
     */
    public FoodCategory(FoodCategory parent, Element node) {
        // Created before the try block so the subcategory list exists even if reading the XML
        // fails.
        mCategories = new ArrayList<FoodCategory>();

        try {
            mParent = parent;

            // Copy some information
            try {
                // A missing or non-numeric id leaves zero, which saveData treats as an unsaved
                // category.
                mID = Long.parseLong(node.getAttribute("id"));
            } catch (Exception ex) {
                mID = 0;
            }
            mName = node.getAttribute("name");

            // Add subcategories from xml
            addDataFromXml(node);
        } catch (Exception ex) {
            // Skip adding category data from xml
        }
    }

    /**
     * Update information from xml element
     * @param node contains category information and category list
     */
    public void addDataFromXml(Element node) {
        // Find all subcategories
        try {
            // Scans all subcategories
            NodeList elements = node.getElementsByTagName("category");

            // getElementsByTagName returns every descendant, not only children. The parent check
            // keeps direct children, and deeper levels are handled by the recursive constructor
            // call.
            for (int index = 0; index < elements.getLength(); index++) {
                Element subElement = (Element) elements.item(index);

                // Filter categories of this category
                boolean bIsDirect = subElement.getParentNode() == node;

                // Adds subcategories
                if (bIsDirect) {
                    // Gets ID
                    long id = 0;
                    try {
                        // A subcategory without a numeric id is skipped together with its whole
                        // subtree.
                        id = Long.parseLong(subElement.getAttribute("id"));
                    } catch (Exception ex) {
                        // Skip category adding
                        continue;
                    }

                    // Checks whether this subcategory is already added
                    int subIndex = 0;
                    // Looked up by ID so that a repeated import merges into the existing subtree
                    // instead of adding a duplicate.
                    while (subIndex < mCategories.size()) {
                        if (mCategories.get(subIndex).getID() == id)
                            break;

                        subIndex++;
                    }

                    // If found we just need to update info
                    if (subIndex < mCategories.size()) {
                        FoodCategory existElement = mCategories.get(subIndex);
                        existElement.addDataFromXml(subElement);
                    } else {
                        // Completely new category
                        FoodCategory subCategory = new FoodCategory(this, subElement);
                        mCategories.add(subCategory);
                    }
                }
            }

            // Resets foods
            mFoods = new ArrayList<Food>();

            // Scans all foods
            elements = node.getElementsByTagName("food");

            // Foods are not merged like categories. The list was just replaced, so only foods from
            // the latest element remain.
            for (int index = 0; index < elements.getLength(); index++) {
                Element subElement = (Element) elements.item(index);

                // Filter foods of this category
                boolean bIsDirect = subElement.getParentNode() == node;

                // Adds foods
                if (bIsDirect) {
                    Food food = new Food(subElement);
                    // Each food keeps a back-reference to the category that owns it.
                    food.setCategory(this);
                    mFoods.add(food);
                }
            }
        }catch (Exception ex) {}
    }

    /**
     * Return parent of current category if it is exist
     * @return parent or null if it doesn't exist
     */
    public FoodCategory getParent() {
        return mParent;
    }

    /**
     * Sets category name
     * @param name new category name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Return category name
     * @return category name
     */
    public String getName() {
        return mName;
    }

    /**
     * Return ID of parent category
     * @return ID of parent category
     */
    public long getParentID() {
        return mParentID;
    }

    /**
     * Return list of subcategories for current category
     * @return list of subcategories for current category
     */
    public ArrayList<FoodCategory> getCategories() {
        return mCategories;
    }

    /**
     * Return foods of this category
     * @return foods of this category
     */
    public ArrayList<Food> getFoods() {
        return mFoods;
    }

    /**
     * Return list of foods from current category which have
     * necessary substring in name
     * @param seekName word to search
     * @return list of foods with substring
     */
    public ArrayList<Food> getFoodsWithSearchText(String seekName) {
        // searchCount is static and shared by the whole recursion, so the limit of 200 covers the
        // entire tree. It is reset only here.
        searchCount = 0;
        return internalGetFoodsWithSearchText(seekName);
    }

    /**
     * Return list of foods from current category which have
     * necessary substring in name
     * @param seekName word to search
     * @return list of foods with substring
     */
    private ArrayList<Food> internalGetFoodsWithSearchText(String seekName) {
        Locale locale = Configuration.getInstance().getContext().getResources().getConfiguration().locale;

        // Splitting on single spaces yields empty pieces for repeated spaces; these are skipped
        // below. Every non-empty word must occur in the name, in any order. For example, "red
        // apple" matches "Apple, red".
        String[] details = seekName.toLowerCase(locale).split(" ");
        ArrayList<Food> result = new ArrayList<Food>();

        // Looking in subcategories first
        for (FoodCategory category : mCategories) {
            // Subcategories are searched before this category's own foods, so they use up the
            // limit first.
            if ((searchCount < MAX_SEARCH_COUNT))
                result.addAll(category.internalGetFoodsWithSearchText(seekName));
        }

        // Check all foods in group
        for (Food food : mFoods) {
            if (searchCount >= MAX_SEARCH_COUNT)
                break;

            if (food.getName() == null)
                continue;

            // Check all details
            boolean valid = true;
            for (int detailIndex = 0; detailIndex < details.length; detailIndex++) {
                if (details[detailIndex].equals(""))
                    continue;
                if (!food.getName().toLowerCase(locale).contains(details[detailIndex])) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                result.add(food);
                searchCount++;
            }
        }

        // Sort foods
        Collections.sort(result, new Comparator<Food>() {
            @Override
            public int compare(Food lhs, Food rhs) {
                long lhsPopularity;
                long rhsPopularity;
                // If both foods were never used, the higher popularity comes first. Otherwise the
                // more recent access time comes first, so any used food sorts ahead of one with
                // access time zero. Swapping lhs and rhs makes the order descending.
                if ((lhs.getAccessTime() == 0) && (rhs.getAccessTime() == 0)) {
                    // Never used. Compare by table values
                    lhsPopularity = rhs.getPopularity();
                    rhsPopularity = lhs.getPopularity();
                } else {
                    // Compare by access time
                    lhsPopularity = rhs.getAccessTime();
                    rhsPopularity = lhs.getAccessTime();
                }

                return (lhsPopularity < rhsPopularity) ? -1 : ((lhsPopularity == rhsPopularity) ? 0 : 1);
            }
        });


        return result;
    }

    /**
     * Returns food by its ID
     * @param id ID of required food
     * @return found food or null if food is not in category
     */
    public Food getFoodWithId(long id) {
        // Searches inside this category
        for (Food food : mFoods) {
            // Depth-first search with this category before its subcategories. The first food with
            // the ID wins.
            if (food.getID() == id)
                return food;
        }

        // Searches inside subcategories
        for (FoodCategory category : mCategories) {
            Food food = category.getFoodWithId(id);
            if (food != null)
                return food;
        }

        // If nothing found
        return null;
    }

    /**
     * Set ID of category
     * @param id ID of category
     */
    public void setID(long id) {
        mID = id;
    }

    /**
     * Returns ID of this category
     * @return ID of this category or zero if category is not saved
     */
    public long getID() {
        return mID;
    }

    /**
     * Creates categories table in opened database if it doesn't exist
     * @param db opened database where table will be created
     */
    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeated calls harmless.
        db.execSQL(CREATE_FOOD_CATEGORIES);
    }

    /**
     * Save category into the database and all foods in subcategories
     * @param parentId ID parent of this category
     */
    public void save(long parentId) {
        // Saves category data
        long categoryId = saveData(parentId);

        // The transaction covers only this category's foods. Subcategories save in their own
        // transactions below.
        History.getInstance().getDatabase().beginTransaction();

        // Save category foods
        for (Food food:getFoods())
            food.save(categoryId, false);

        History.getInstance().getDatabase().setTransactionSuccessful();
        History.getInstance().getDatabase().endTransaction();

        // Save subcategories; progress is counted in hundredths of percent
        int step = 0;
        // Progress is in hundredths of a percent and starts at 50%. The root spreads the other
        // 5000 evenly over its direct subcategories. With 4 subcategories the step is 1250,
        // reporting 62, 75, 87 and 100.
        int percent = 5000;
        // Only the root category, which has no parent, reports progress.
        if ((getParent() == null) && (getCategories().size() > 0))
            step = 5000 / getCategories().size();
        for (FoodCategory category:getCategories()) {
            // Save information behalf data
            category.save(categoryId);

            // Update percent only for main parent element
            if (getParent() == null) {
                percent += step;
                History.updateLoadPercent(percent / 100);
            }
        }
    }

    /**
     * Saves category information in database
     * @param parentId parent category ID if it saved
     * @return ID of added category
     */
    private long saveData(long parentId) {
        // Do not save categories with no ID
        if (getID() == 0)
            return 0;

        // A category with ID zero returned 0 above without writing a row, so its foods are saved
        // under category 0.
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, getID());
        values.put(CATEGORY_PARENT, parentId);
        values.put(CATEGORY_NAME, getName());

        // replace inserts the row or overwrites the existing row with the same _id, so saving
        // twice leaves one row.
        History.getInstance().getDatabase().replace(TABLE_FOOD_CATEGORIES, null, values);

        return getID();
    }

    /**
     * Loads all foods from database inside main parent category
     * @param userValuesOnly load only user changed and custom foods
     */
    public void loadChildren (boolean userValuesOnly) {
        // Try get foods for category
        {
            String[] columns = new String[]{"_id"
                    , "category"
                    , "name"
                    , "health"
                    , "protein"
                    , "fat"
                    , "carbohydrate"
                    , "energy"
                    , "portion_1_name"
                    , "portion_1_multiplier"
                    , "portion_1_image"
                    , "portion_2_name"
                    , "portion_2_multiplier"
                    , "portion_2_image"
                    , "portion_3_name"
                    , "portion_3_multiplier"
                    , "portion_3_image"
                    , "water"
                    , "access_time"
                    , "user_value"
                    , "popularity"
                    , "recipeid"};

            String[] args = new String[]{""+getID()};
            // Rows marked as deleted are never loaded.
            String selection = "category = ? AND deleted = 0";

            // Load user values only
            if (userValuesOnly) {
                // Keeps custom dishes (_id modulo 1000 at or above CUSTOM_DISH_INDEX), user-edited
                // rows and IDs at or above UNCATEGORIZED_INDEX.
                selection += " AND (_id % 1000 >= " + Food.CUSTOM_DISH_INDEX
                        + " OR user_value=1"
                        + " OR _id >= " + Food.UNCATEGORIZED_INDEX + " )";
            }

            // Getting foods
            Cursor cursor = History.getInstance().getDatabase().query("foods", columns,
                    selection, args, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Food food = new Food(cursor, History.getInstance().getContext());
                food.setCategory(this);

                // If it need to download only user data replaces all original foods
                if ((userValuesOnly) && (food.isUserChanged() && (!food.isCustom()))) {
                    int index = 0;
                    for (Food oldFood:getFoods()) {
                        if (oldFood.getID() == food.getID()) {
                            // Removing and re-inserting at the same index keeps the list order.
                            // The break right after the change stops the for-each before it can
                            // iterate the modified list.
                            getFoods().remove(index);
                            getFoods().add(index, food);
                            break;
                        }

                        index++;
                    }
                } else
                    getFoods().add(food);

                cursor.moveToNext();
            }
            cursor.close();
        }

        // Getting categories
        if (!userValuesOnly) {
            String[] columns = new String[]{BaseColumns._ID
                    , CATEGORY_PARENT
                    , CATEGORY_NAME};

            String[] args = new String[]{""+getID()};
            String selection = CATEGORY_PARENT + " = ? ";

            // Getting subcategories
            Cursor cursor = History.getInstance().getDatabase().query(TABLE_FOOD_CATEGORIES, columns,
                    selection, args, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The child's subtree is loaded before the child is attached here.
                FoodCategory category = new FoodCategory(this, cursor);

                // Finds children recursively
                category.loadChildren(userValuesOnly);

                getCategories().add(category);

                cursor.moveToNext();
            }
            cursor.close();
        }
        else { // Loads only foods from subcategories, but not subcategories
            for (FoodCategory category:getCategories())
                category.loadChildren(userValuesOnly);
        }
    }

    /**
     * Removes all saved information
     */
    public static void clear() {
        // Removes every category row. The foods table is not touched.
        History.getInstance().getDatabase().delete(TABLE_FOOD_CATEGORIES, null, null);
    }

    /**
     * Gets all categories from database and joins for each subcategory
     * full path of parents
     * @return all available categories
     */
    public static ArrayList<FoodCategory> getFlatCategories() {
        // Store and extract categories
        ArrayList<FoodCategory> result = new ArrayList<FoodCategory>();
        // A parent is found only if its row appeared earlier in the cursor; otherwise the name
        // stays unprefixed. The parent's name is already prefixed, so deeper levels build the full
        // path, e.g. "A - B - C".
        HashMap<Long, FoodCategory> categories = new HashMap<Long, FoodCategory>();

        String[] columns = new String[]{BaseColumns._ID
                , CATEGORY_PARENT
                , CATEGORY_NAME};

        // Getting categories
        Cursor cursor = History.getInstance().getDatabase().query(TABLE_FOOD_CATEGORIES, columns,
                null, null, null, null, null);

        // Iterates categories
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Entries of the flat list have no parent object and no subcategories loaded.
            FoodCategory category = new FoodCategory(null, cursor);

            // If it has parent
            if (category.getParentID() != 0) {
                // Looks it up in local list
                FoodCategory parent = categories.get(category.getParentID());
                if (parent != null) {
                    category.setName(parent.getName()+" - "+category.getName());
                }
            }

            categories.put(category.getID(), category);
            result.add(category);

            cursor.moveToNext();
        }

        cursor.close();

        return result;
    }

    /**
     * Returns default portions for current category
     * @return default portions for current category
     */
    public ArrayList<Food.Portion> getDefaultPortions() {
        if (mFoods.size() == 0)
            return new ArrayList<Food.Portion>();

        // A shallow clone: the list is new, but the Portion objects are shared with the first
        // food.
        return (ArrayList)mFoods.get(0).getPortions().clone();
    }
}
