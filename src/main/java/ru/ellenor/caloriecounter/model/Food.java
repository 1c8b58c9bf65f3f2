package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

/**
 * Является представлением одного блюда в базе данных.
 */
public class Food extends SyncRecord {
    /**
     * Содержит подкласс для информации о разных порциях одного блюда
     */
    public static class Portion {
        private Food mFood;
        private float mMultiplier;
        private String mName;
        private String mImageName;

        /**
         * Создаёт стандартную порцию продукта.
         *
         * @param food владелец данной порции продукта
         * @param ctx контекст приложения (для получения строкового ресурса)
         */
        public Portion(Food food, Context ctx) {
            mFood = food;

            // The default portion has multiplier 1, so it counts exactly one unit of the food.
            mName = ctx.getString(R.string.normal_portion);
            mMultiplier = 1;
            mImageName = ctx.getString(R.string.normal_portion_image);
        }

        /**
         * Создаёт порцию с заданными именеи, множителем и изображением.
         *
         * @param food владелец данной порции продукта
         * @param name вид порции
         * @param mult множитель к размеру порции
         * @param image изображение порции
         */
        public Portion(Food food, String name, float mult, String image) {
            mFood = food;
            mName = name;
            mMultiplier = mult;
            mImageName = image;
        }

        /**
         * Создаёт новый набор для данной порции на основе XML-описания.
         *
         * @param food владелец данной порции продукта
         * @param el XML описание порции
         */
        public Portion(Food food, Element el) {
            // A missing attribute reads as "", so a missing multiplier makes parseFloat throw. The
            // name and image are already set by then, and the multiplier stays 0.
            try {
                mFood = food;
                mName = new String(el.getAttribute("name"));
                mImageName = new String(el.getAttribute("image"));
                mMultiplier = Float.parseFloat(el.getAttribute("multiplier"));
            } catch (Exception e) {
            }
        }

        /**
         * Возвращает владельца данной порции.
         */
        public Food getFood() {
            return mFood;
        }

        /**
         * Устанавливает удобочитаемое название порции.
         */
        public void setName(String name) {
            mName = name;
        }

        /**
         * Возвращает удобочитаемое название порции (например `блин`).
         */
        public String getName() {
            return mName;
        }
        
        /**
         * Устанавливает множитель размера порции (например 0.5).
         */
        public void setMultiplier(float mult) {
            mMultiplier = mult;
        }

        /**
         * Возвращает множитель размера порции (например 0.5).
         */
        public float getMultiplier() {
            return mMultiplier;
        }

        /**
         * Устанавливает внутреннее (неуникальное) название изображения для данной порции.
         */
        public void setImageName(String imageName) {
            mImageName = imageName;
        }

        /**
         * Возвращает внутреннее (неуникальное) название изображения для данной порции.
         */
        public String getImageName() {
            return mImageName;
        }

        /**
         * Возвращает идентификатор иконки для данной порции (то есть то, что можно
         * поставить R.drawable.xxxx).
         *
         * @param context контекст приложения для получения доступа ко внутренним ресурсам
         */
        public int getImageId(Context context) {
            // Without an image name there is nothing to look up, so the placeholder is used.
            if (mImageName == null)
                return R.drawable.no_image;

            // getIdentifier returns 0 when there is no drawable with this name, hence the fallback
            // below.
            int iconNum = context.getResources().getIdentifier(
                    mImageName, "drawable", context.getPackageName());

            if (iconNum == 0)
                return R.drawable.no_image;

            return iconNum;
        }
    }

    /**
     * Является стандартным названием для здоровой еды. Для
     * получения конкретной строки-отображения используйте соответствующие функции Food
     */
    public static final int HEALTH_FOOD = 0;

    /**
     * Является стандартным названием для еды средней полезности. Для
     * получения конкретной строки-отображения используйте соответствующие функции Food
     */
    public static final int MEDIUM_FOOD = 1;

    /**
     * Является стандартным названием для нездоровой еды. Для
     * получения конкретной строки-отображения используйте соответствующие функции Food
     */
    public static final int BAD_FOOD = 2;

    /**
     * Содержит идентификатор обычной воды.
     */
    public static final int WATER_ID = 1102014;

    /**
     * Содержит идентификатор сладкой воды.
     */
    public static final int SWEET_WATER_ID = 1101002;

    /**
     * Определяет название таблицы, в которой хранится вся информация о еде.
     */
    final static String TABLE_FOODS = "foods";

    /**
     * Имя поля с идентификатором категории продукта питания
     */
    final static String FOOD_CATEGORY = "category";

    /**
     * Имя поля с названием продукта питания, с которым он выводится
     * в списках
     */
    final static String FOOD_NAME = "name";

    /**
     * Имя поля с оценкой полезности (от 0 до 2 - см. Food.*_FOOD)
     */
    final static String FOOD_HEALTH = "health";

    /**
     * Имя поля с содержанием белков
     */
    final static String FOOD_PROTEIN = "protein";

    /**
     * Имя поля с содержанием жиров
     */
    final static String FOOD_FAT = "fat";

    /**
     * Имя поля с содержанием углеводов
     */
    final static String FOOD_CARBOHYDRATE = "carbohydrate";

    /**
     * Имя поля с содержанием калорий
     */
    final static String FOOD_ENERGY = "energy";

    /**
     * Имя поля с информацией о вариации 1
     */
    final static String FOOD_PORTION_1_NAME = "portion_1_name";

    /**
     * Имя поля с множителем для вариации 1
     */
    final static String FOOD_PORTION_1_MULTIPLIER = "portion_1_multiplier";

    /**
     * Имя поля с названием иконки для вариации 1
     */
    final static String FOOD_PORTION_1_IMAGE = "portion_1_image";

    /**
     * Имя поля с информацией о вариации 2
     */
    final static String FOOD_PORTION_2_NAME = "portion_2_name";

    /**
     * Имя поля с множителем для вариации 2
     */
    final static String FOOD_PORTION_2_MULTIPLIER = "portion_2_multiplier";

    /**
     * Имя поля с названием иконки для вариации 2
     */
    final static String FOOD_PORTION_2_IMAGE = "portion_2_image";

    /**
     * Имя поля с информацией о вариации 3
     */
    final static String FOOD_PORTION_3_NAME = "portion_3_name";

    /**
     * Имя поля с множителем для вариации 3
     */
    final static String FOOD_PORTION_3_MULTIPLIER = "portion_3_multiplier";

    /**
     * Имя поля с названием иконки для вариации 3
     */
    final static String FOOD_PORTION_3_IMAGE = "portion_3_image";

    /**
     * Имя поля с содержанием воды
     */
    final static String FOOD_WATER = "water";

    /**
     * Имя поля с временем доступа
     */
    final static String FOOD_ACCESS_TIME = "access_time";

    /**
     * Имя поля с флагом, определяющим является ли блюдом,
     * изменённым пользователем
     */
    final static String FOOD_USER = "user_value";

    /**
     * Not included in syncColumns.
     */
    final static String FOOD_POPULARITY = "popularity";

    /**
     * Default 0 here and in the XML fallback.
     */
    final static String FOOD_RECIPEID = "recipeid";

    /* Скрипт для создания таблицы */
    private final static String CREATE_FOODS =
        "CREATE TABLE IF NOT EXISTS " + TABLE_FOODS + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FOOD_CATEGORY + " INTEGER NOT NULL, "
                + FOOD_NAME + " TEXT NOT NULL, " 
                + FOOD_HEALTH + " INTEGER NOT NULL, "
                + FOOD_PROTEIN + " FLOAT NOT NULL, "
                + FOOD_FAT + " FLOAT NOT NULL, "
                + FOOD_CARBOHYDRATE + " FLOAT NOT NULL, "
                + FOOD_ENERGY + " FLOAT NOT NULL, "
                + FOOD_PORTION_1_NAME + " TEXT, "
                + FOOD_PORTION_1_MULTIPLIER + " FLOAT, "
                + FOOD_PORTION_1_IMAGE + " TEXT, "
                + FOOD_PORTION_2_NAME + " TEXT, "
                + FOOD_PORTION_2_MULTIPLIER + " FLOAT, "
                + FOOD_PORTION_2_IMAGE + " TEXT, "
                + FOOD_PORTION_3_NAME + " TEXT, "
                + FOOD_PORTION_3_MULTIPLIER + " FLOAT, "
                + FOOD_PORTION_3_IMAGE + " TEXT," 
                + FOOD_WATER + " FLOAT NOT NULL DEFAULT 0, " 
                + FOOD_ACCESS_TIME + " INTEGER NOT NULL DEFAULT 0, " 
                + FOOD_USER + " INTEGER NOT NULL DEFAULT 0, "
                + "new INT NOT NULL DEFAULT 0, " 
                + "last_update INT NOT NULL DEFAULT 0, "
                + "synchronized INT NOT NULL DEFAULT 0, "
                + "deleted INT NOT NULL DEFAULT 0 " + ", "
                + FOOD_POPULARITY + " INTEGER NOT NULL DEFAULT 0, " 
                + FOOD_RECIPEID + " INTEGER DEFAULT 0" + ");";

    /* Скрипт для обновления таблицы */
    private final static String ALTER_FOODS_ADD_WATER =
        "ALTER TABLE " + TABLE_FOODS + " ADD COLUMN " 
            + FOOD_WATER + " FLOAT NOT NULL DEFAULT 0";
    
    /**
     * Like the other ALTER scripts, this appends the column at the end of the table. Upgraded
     * databases may therefore order their columns differently from CREATE_FOODS.
     */
    private final static String ALTER_FOODS_ADD_ACCESS_TIME =
        "ALTER TABLE " + TABLE_FOODS + " ADD COLUMN "
            + FOOD_ACCESS_TIME + " INTEGER NOT NULL DEFAULT 0";

    /* Скрипт для обновления таблицы */
    private final static String ALTER_FOODS_ADD_USER =
        "ALTER TABLE " + TABLE_FOODS + " ADD COLUMN "
            + FOOD_USER + " INTEGER NOT NULL DEFAULT 0";

    /**
     * Existing rows get popularity 0.
     */
    private final static String ALTER_FOODS_ADD_POPULARITY =
        "ALTER TABLE " + TABLE_FOODS + " ADD COLUMN "
            + FOOD_POPULARITY + " INTEGER NOT NULL DEFAULT 0";

    /**
     * Existing rows get recipe id 0. The column stays nullable, as in CREATE_FOODS.
     */
    private final static String ALTER_FOODS_ADD_RECIPES =
        "ALTER TABLE " + TABLE_FOODS + " ADD COLUMN "
            + FOOD_RECIPEID + " INTEGER DEFAULT 0";

    /* ID продукта */
    private long mID;
    /* Название продукта */
    private String mName;
    /* Его оценка полезности (0 - полезно, 1 - средне, 2 - вредно) */
    private int mHealth;
    /* Количество продуктов, помещающихся в "маленькой рюмке" (используется для
    выбора безразмерного количества */
    private int mIn;
    /* Единицы измерения продукта (граммы, миллилитры и т.п.) */
    private String mUnit;
    /* Шаг для более частого, но неточного выбора количества */
    private int mDeltaSmall;
    /* Шаг для более редкого, но грубого выбора количества*/
    private int mDeltaBig;
    /* Количество белков в продукте */
    private float mProtein;
    /* Количество жиров в продукте */
    private float mFat;
    /* Количество углеводов в продукте */
    private float mCarbohydrate;
    /* Калорийность продукта */
    private float mEnergy;
    /* Содержание воды */
    private float mWater;
    /* Время вызова */
    private long mAccessTime;
    /* Задаём варианты для исчисления порций */
    private ArrayList<Portion> mPortions;
    /* Категория, к которой принадлежит данный продукт */
    private FoodCategory mCategory;
    /* Флаг, определяющий был ли изменён данный продукт пользователем или нет */
    private boolean mUserChanged;

    /**
     * Written by save() and read from XML and from the cursor.
     */
    private long mPopularity;

    /**
     * Falls back to 0 when the XML attribute is missing.
     */
    private int mRecipeId;

    /* Флаг, который устанавливается, если элемент был получен из результатов 
     * Онлайн-поиска */
    private boolean mFromOnlineSearch;

    /**
     * Leaves the unit unset and the portion list empty, unlike Food(Context), which adds one
     * default portion.
     */
    public Food() {
        mIn = 100;
        mDeltaSmall = 10;
        mDeltaBig = 100;
        mPortions = new ArrayList<Portion>();
    }

    /**
     * Создаёт продукт питания из результатов JSON поиска
     * 
     * @param ctx контекст приложения (для получения строкового ресурса)
     * @param json исходный json-ответ сервера 
     * @throws JSONException если что-то пошло не так при парсинге ответа
     */
    public Food(Context ctx, JSONObject json) throws JSONException {
        // Marks objects built from search results, as opposed to those read from the database, XML
        // or built locally.
        mFromOnlineSearch = true;
        
        // getLong, getString, getInt and getDouble throw JSONException when a key is missing, so
        // every one of these keys is required.
        mID = json.getLong("id");
        mCategory = Configuration.getInstance().getCategoryById(json.getLong("cat"));
        mName = json.getString("n");
        mHealth = json.getInt("h");
        mProtein = (float) json.getDouble("p");
        mFat =  (float) json.getDouble("f");
        mCarbohydrate =  (float) json.getDouble("c");
        mEnergy =  (float) json.getDouble("e");
        mWater =  (float) json.getDouble("w");

        mIn = 100;
        mUnit = ctx.getString(R.string.default_unit);
        mDeltaSmall = 10;
        mDeltaBig = 100;

        JSONArray portions = json.optJSONArray("portions");
        // The portion list starts from the category defaults, so the category must have been found
        // by getCategoryById.
        mPortions = mCategory.getDefaultPortions();
        if (portions != null) {
            // Only as many portions as both lists cover are replaced, in place. The count and
            // order of the category defaults are kept.
            for (int i = 0; i < portions.length() && i < mPortions.size(); i++) {
                String portName = portions.getJSONObject(i).optString("name");
                // An empty name or image falls back to the default portion's value. A missing
                // multiplier gives NaN from optDouble and also falls back.
                if (portName.equals(""))
                    portName = mPortions.get(i).getName();
                
                double portMultiplier = portions.getJSONObject(i).optDouble("multiplier");
                if (Double.isNaN(portMultiplier))
                    portMultiplier = mPortions.get(i).getMultiplier();

                String portImage = portions.getJSONObject(i).optString("image");
                if (portImage.equals(""))
                    portImage = mPortions.get(i).getImageName();
                
                Portion newPortion =  new Portion(this, portName, (float) portMultiplier, portImage);
                mPortions.remove(i);
                mPortions.add(i, newPortion);
            }
        }
    }

    public void setID(long id) {
        mID = id;
    }

    public long getID() {
        return mID;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setHealth(int health) {
        mHealth = health;
    }

    public int getHealth() {
        return mHealth;
    }

    public void setPopularity(long popularity) {
        mPopularity = popularity;
    }

    public long getPopularity() {
        return mPopularity;
    }

    public void setIn(int in) {
        mIn = in;
    }

    public int getIn() {
        return mIn;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setDeltaSmall(int deltaSmall) {
        mDeltaSmall = deltaSmall;
    }

    public int getDeltaSmall() {
        return mDeltaSmall;
    }

    public void setDeltaBig(int deltaBig) {
        mDeltaBig = deltaBig;
    }

    public int getDeltaBig() {
        return mDeltaBig;
    }

    public void setProtein(float protein) {
        mProtein = protein;
    }

    public float getProtein() {
        return mProtein;
    }

    public void setFat(float fat) {
        mFat = fat;
    }

    public float getFat() {
        return mFat;
    }

    public void setCarbohydrate(float carbohydrate) {
        mCarbohydrate = carbohydrate;
    }

    public float getCarbohydrate() {
        return mCarbohydrate;
    }

    public void setEnergy(float energy) {
        mEnergy = energy;
    }

    public float getEnergy() {
        return mEnergy;
    }

    public void setWater(float water) {
        mWater = water;
    }

    public float getWater() {
        return mWater;
    }

    public void setAccessTime(long accessTime) {
        mAccessTime = accessTime;
    }

    public long getAccessTime() {
        return mAccessTime;
    }

    public void setCategory(FoodCategory category) {
        mCategory = category;
    }

    public FoodCategory getCategory() {
        return mCategory;
    }

    public void setUserChanged(boolean userChanged) {
        mUserChanged = userChanged;
    }

    public boolean isUserChanged() {
        return mUserChanged;
    }

    public int recipeId() {
        return mRecipeId;
    }

    public void setRecipeId(int recipeId) {
        mRecipeId = recipeId;
    }

    public ArrayList<Portion> getPortions() {
        return mPortions;
    }

    public boolean isCustom() {
        // Ids pack a category and an index as category * 1000 + index. An index of
        // CUSTOM_DISH_INDEX or more marks a user dish, and ids at or above UNCATEGORIZED_INDEX are
        // never custom. For example, 5703 is custom (703 >= 700), and 5042 is not.
        return mID % 1000 >= CUSTOM_DISH_INDEX && mID < UNCATEGORIZED_INDEX;
    }

    public Food clone(Context ctx) {
        // Food(ctx) adds a default portion, but the copied list below replaces it.
        // mFromOnlineSearch is not copied and stays false.
        Food res = new Food(ctx);

        res.mID = mID;
        res.mName = mName;
        res.mHealth = mHealth;
        res.mIn = mIn;
        res.mUnit = mUnit;
        res.mDeltaSmall = mDeltaSmall;
        res.mDeltaBig = mDeltaBig;
        res.mProtein = mProtein;
        res.mFat = mFat;
        res.mCarbohydrate = mCarbohydrate;
        res.mEnergy = mEnergy;
        res.mWater = mWater;
        res.mAccessTime = mAccessTime;
        // ArrayList.clone copies only the list. The Portion objects are shared with the original
        // and still report it as their owner, so renaming a portion of the clone also renames it
        // in the original.
        res.mPortions = (ArrayList<Portion>) mPortions.clone();
        res.mCategory = mCategory;
        res.mUserChanged = mUserChanged;
        res.mPopularity = mPopularity;
        res.mRecipeId = mRecipeId;

        return res;
    }

    /* 
     * Конструирует продукт со стандартной порцией
     * 
     * @param ctx контекст приложения (для получения строкового ресурса с
     *     названием дефолтной порции
     */
    public Food(Context ctx) {
        // Инициализируем значения по умолчанию
        mHealth = 1;
        // With a fresh object, these fields match the defaults of the other constructors, so a new
        // food behaves like one read from XML without properties.
        mPopularity = 0;
        mIn = 100;
        mUnit = ctx.getString(R.string.default_unit);
        mDeltaSmall = 10;
        mDeltaBig = 100;
        mWater = 0;
        mAccessTime = 0;

        // Задаём варианты для исчисления порций
        mPortions = new ArrayList<Portion>();
        // The new food starts with exactly one portion.
        mPortions.add(new Portion(this, ctx));
    }

    /**
     * Создаёт новый продукт на основе XML элемента
     *
     * @param el тот самый XML-элемент
     */
    public Food(Element el) {
        // The list is created before the try block, so it is never null even when parsing stops
        // early.
        mPortions = new ArrayList<Portion>();

        // Any failure not caught inside ends the parse silently. Fields not yet read keep their
        // zero or null defaults, and mIn is not preset here, so it can stay 0.
        try {
            // Заносим информацию о данном продукте
            mID = Long.parseLong(el.getAttribute("id"));
            mName = new String(el.getAttribute("name"));

            try {
                // recipeid and popularity are optional. A missing attribute reads as "" under DOM,
                // fails to parse and falls back to 0.
                mRecipeId = Integer.parseInt(el.getAttribute("recipeid"));
            } catch (Exception e) {
                mRecipeId = 0;
            }

            mHealth = Integer.parseInt(el.getAttribute("health"));
            try {
                mPopularity = Integer.parseInt(el.getAttribute("popularity"));
            } catch (Exception e) {
                mPopularity = 0;
            }

            // Считываем информацию об исчислении порций данного продукта
            Element prop = (Element)
                el.getElementsByTagName("properties").item(0);

            mIn = Integer.parseInt(prop.getAttribute("in"));
            mUnit = prop.getAttribute("unit");

            mDeltaSmall = Integer.parseInt(prop.getAttribute("deltaSmall"));
            mDeltaBig = Integer.parseInt(prop.getAttribute("deltaBig"));

            // Считываем информацию об исчислении функциональных характеристик продукта
            NodeList protein = prop.getElementsByTagName("protein");
            // Each nutrient element is optional. If it is absent, the field stays 0.
            if (protein.getLength() > 0) {
                mProtein = Float.parseFloat(
                        ((Element) protein.item(0)).getAttribute("value"));
            }
            NodeList fat = prop.getElementsByTagName("fat");
            if (fat.getLength() > 0) {
                mFat = Float.parseFloat(
                        ((Element) fat.item(0)).getAttribute("value"));
            }
            NodeList carbohydrate = prop.getElementsByTagName("carbohydrate");
            if (carbohydrate.getLength() > 0) {
                mCarbohydrate = Float.parseFloat(
                        ((Element) carbohydrate.item(0)).getAttribute("value"));
            }
            NodeList energy = prop.getElementsByTagName("energy");
            if (energy.getLength() > 0) {
                mEnergy = Float.parseFloat(
                        ((Element) energy.item(0)).getAttribute("value"));
            }
            NodeList water = prop.getElementsByTagName("water");
            if (water.getLength() > 0) {
                mWater = Float.parseFloat(
                        ((Element) water.item(0)).getAttribute("value"));
            }

            // Парсим список вариаций порций
            NodeList portions = el.getElementsByTagName("portion");
            // Every portion element found anywhere below this element is added, in document order.
            for (int i = 0; i < portions.getLength(); ++i) {
                mPortions.add(
                        new Food.Portion(this, (Element) portions.item(i)));
            }
        } catch (Exception e) {
        }
    }
    
    public Food(Cursor cursor, Context ctx) {
        mIn = 100;
        mUnit = ctx.getString(R.string.default_unit);
        mDeltaSmall = 10;
        mDeltaBig = 100;

        mPortions = new ArrayList<Portion>();
        
        // Номера столбцов соответствуют порядку полей в CREATE_FOODS
        mID = cursor.getLong(0);
        mName = cursor.getString(2);
        mHealth = (int) cursor.getLong(3);
        mProtein = cursor.getFloat(4);
        mFat = cursor.getFloat(5);
        mCarbohydrate = cursor.getFloat(6);
        mEnergy = cursor.getFloat(7);

        // A null or empty name means no portion in that slot, so the list can have fewer than
        // three entries, or none at all.
        String portion1name = cursor.getString(8);
        if (portion1name != null && !portion1name.equals("")) {
            Portion portion = new Portion(
                    this,
                    portion1name,
                    cursor.getFloat(9),
                    cursor.getString(10));
            mPortions.add(portion);
        }
        
        String portion2name = cursor.getString(11); 
        if (portion2name != null && !portion2name.equals("")) {
            Portion portion = new Portion(
                    this,
                    portion2name,
                    cursor.getFloat(12),
                    cursor.getString(13));
            mPortions.add(portion);
        }
        
        String portion3name = cursor.getString(14); 
        if (portion3name != null && !portion3name.equals("")) {
            Portion portion = new Portion(
                    this,
                    portion3name,
                    cursor.getFloat(15),
                    cursor.getString(16));
            mPortions.add(portion);
        }

        mWater = cursor.getFloat(17);
        mAccessTime = cursor.getInt(18);
        // Any non-zero value counts as changed by the user.
        mUserChanged = cursor.getInt(19) != 0; 

        mPopularity = cursor.getInt(20);
        mRecipeId = cursor.getInt(21);
    }

    /**
     * Создаёт таблицу для хранения еды.
     * 
     * @param db ссылка на базу данных
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_FOODS);
    }
    
    /**
     * Добавить поле для хранения содержания воды
     * 
     * @param db ссылка на базу данных
     */
    public static void alterAddWater(SQLiteDatabase db) {
        db.execSQL(ALTER_FOODS_ADD_WATER);
    }

    /**
     * Добавить поле хранения времени доступа
     *
     * @param db ссылка на базу данных
     */
    public static void alterAddAccessTime(SQLiteDatabase db) {
        db.execSQL(ALTER_FOODS_ADD_ACCESS_TIME);
    }

    /**
     * Добавить поле хранения флага измнения данных пользователем
     *
     * @param db ссылка на базу данных
     */
    public static void alterAddUser(SQLiteDatabase db) {
        db.execSQL(ALTER_FOODS_ADD_USER);
    }

    /**
     * Добавить поле хранения популярности блюда
     *
     * @param db ссылка на базу данных
     */
    public static void alterAddPopularity(SQLiteDatabase db) {
        db.execSQL(ALTER_FOODS_ADD_POPULARITY);
    }

    /**
     * Добавить поле хранения рецепта блюда
     *
     * @param db ссылка на базу данных
     */
    public static void alterAddRecipes(SQLiteDatabase db) {
        db.execSQL(ALTER_FOODS_ADD_RECIPES);
    }

    /**
     * Записывает в БД текущее время как время последнего использования блюда
     */
    public void markUsage() {
        Calendar cal = Calendar.getInstance();
        // Seconds since the epoch, narrowed to int. The same value is stored in memory and in the
        // row.
        int time = (int) (cal.getTime().getTime() / 1000) ;
        
        setAccessTime(time);

        ContentValues values = new ContentValues();
        values.put(Food.FOOD_ACCESS_TIME, time);

        // Only access_time is written, and the row's sync flags are not changed.
        History.getInstance().getDatabase().update(
                Food.TABLE_FOODS,
                values,
                "_id=?",
                new String[] {""+getID()});
    }

    /**
     * Считывает информацию о количестве блюд
     *
     * @return возвращает количество блюд в БД
     */
    public static long getFoodsCount() {
        // Counts every row, including those marked deleted.
        return DatabaseUtils.queryNumEntries(
                History.getInstance().getDatabase(),
                TABLE_FOODS);
    }

    
    /**
     * Writes every stored column except access_time, which only markUsage writes. The category
     * comes from categoryId, not from mCategory.
     */
    public void save(long categoryId, boolean replaceExisting) {
        ContentValues values = new ContentValues();

        values.put("_id", getID());
        values.put(Food.FOOD_CATEGORY, categoryId);
        values.put(Food.FOOD_NAME, getName());
        values.put(Food.FOOD_HEALTH, getHealth());
        values.put(Food.FOOD_PROTEIN, getProtein());
        values.put(Food.FOOD_FAT, getFat());
        values.put(Food.FOOD_CARBOHYDRATE, getCarbohydrate());
        values.put(Food.FOOD_ENERGY, getEnergy());
        values.put(Food.FOOD_WATER, getWater());
        values.put(Food.FOOD_USER, isUserChanged() ? 1 : 0);
        values.put(Food.FOOD_POPULARITY, mPopularity);
        values.put(Food.FOOD_RECIPEID, mRecipeId);

        // At most three portions are stored. Any beyond the third are not saved.
        try {
            // Заносим стандартные порции продуктов в таблицу
            Portion portion = getPortions().get(0);
            values.put(FOOD_PORTION_1_NAME, portion.getName());
            values.put(FOOD_PORTION_1_MULTIPLIER, portion.getMultiplier());
            values.put(FOOD_PORTION_1_IMAGE, portion.getImageName());

        } catch(IndexOutOfBoundsException e) {
            // An absent portion is stored as an empty name with multiplier 1. The Cursor
            // constructor skips empty names, so reading the row back gives the same number of
            // portions.
            values.put(FOOD_PORTION_1_NAME, "");
            values.put(FOOD_PORTION_1_MULTIPLIER, 1);
            values.put(FOOD_PORTION_1_IMAGE, "");
        }

        try {
            Portion portion = getPortions().get(1);
            values.put(FOOD_PORTION_2_NAME, portion.getName());
            values.put(FOOD_PORTION_2_MULTIPLIER, portion.getMultiplier());
            values.put(FOOD_PORTION_2_IMAGE, portion.getImageName());
        } catch(IndexOutOfBoundsException e) {
            values.put(FOOD_PORTION_2_NAME, "");
            values.put(FOOD_PORTION_2_MULTIPLIER, 1);
            values.put(FOOD_PORTION_2_IMAGE, "");
        }

        try {
            Portion portion = getPortions().get(2);
            values.put(FOOD_PORTION_3_NAME, portion.getName());
            values.put(FOOD_PORTION_3_MULTIPLIER, portion.getMultiplier());
            values.put(FOOD_PORTION_3_IMAGE, portion.getImageName());

        } catch(IndexOutOfBoundsException e) {
            values.put(FOOD_PORTION_3_NAME, "");
            values.put(FOOD_PORTION_3_MULTIPLIER, 1);
            values.put(FOOD_PORTION_3_IMAGE, "");
        }
        
        // Must run before the insert or replace, because the sync flags go into the same
        // ContentValues.
        if (isUserChanged()) {
            // В синхронизацию уходят изменения пользователем даже
            // существующих наборов значений
            markUnsync(values);
        } else {
            // Значения, не изменённые пользователем, помечаются
            // как синхронизированные
            markSync(values);
        }

        // replace() overwrites a row with the same _id and clears "new". insert() flags the row as
        // new, and SQLiteDatabase.insert does not overwrite an existing _id: it reports a conflict
        // with -1, which is ignored here.
        if (replaceExisting) {
            values.put("new", 0);
            History.getInstance().getDatabase().replace(
                    Food.TABLE_FOODS,
                    null,
                    values);
        } else {
            values.put("new", 1);
            History.getInstance().getDatabase().insert(
                    Food.TABLE_FOODS,
                    null,
                    values);
        }
        
        // Запрашиваем синхронизацию значений
        SyncEngine.getInstance().requestSync(TABLE_FOODS);
    }

    public static Food getFoodById(int id) {
        String[] selectionArgs = {"" + id};
        Cursor dishes = History.getInstance().getDatabase().query(
                Food.TABLE_FOODS,
                new String[]{"_id", FOOD_CATEGORY, FOOD_NAME, FOOD_HEALTH, FOOD_PROTEIN, FOOD_FAT,
                        FOOD_CARBOHYDRATE, FOOD_ENERGY, FOOD_PORTION_1_NAME, FOOD_PORTION_1_MULTIPLIER,
                        FOOD_PORTION_1_IMAGE, FOOD_PORTION_2_NAME, FOOD_PORTION_2_MULTIPLIER, FOOD_PORTION_2_IMAGE,
                        FOOD_PORTION_3_NAME, FOOD_PORTION_3_MULTIPLIER, FOOD_PORTION_3_IMAGE, FOOD_WATER,
                        FOOD_ACCESS_TIME, FOOD_USER, FOOD_POPULARITY, FOOD_RECIPEID},
                "_id= ?",
                selectionArgs,
                null,
                null,
                null);
        
        // Returns null when no row has this id. The cursor is closed on both paths.
        if (dishes.moveToFirst()) {
            Food food =  new Food(dishes, History.getInstance().getContext());
            dishes.close();
            return food;
        }
        
        dishes.close();
        return null;
    }

    /**
     * Удаляет из таблицы все категоризированные блюда (которые предварительно
     * не были изменены пользователем) 
     */
    public static void clearCategorized() {
        // Keeps user dishes (suffix 700 and up), uncategorized ids and any row with user_value
        // set. That includes rows soft-deleted by deleteSafe, because deleteSafe sets user_value
        // to 1.
        String deleteQuery = "_id % 1000 < " + Food.CUSTOM_DISH_INDEX
                + " AND _id < " + Food.UNCATEGORIZED_INDEX
                + " AND " + Food.FOOD_USER + "=0";

        History.getInstance().getDatabase().delete(Food.TABLE_FOODS, deleteQuery, null);
    }

    /**
     * Удаляет из таблицы все некатегоризированные блюда (которые предварительно
     * не были изменены пользователем) 
     */
    public static void clearUncategorized() {
        // Removes only ids in the uncategorized range whose user_value is 0. Rows changed or
        // deleted by the user stay.
        String deleteQuery = "_id >= " + Food.UNCATEGORIZED_INDEX
                + " AND " + Food.FOOD_USER + "=0";

        History.getInstance().getDatabase().delete(Food.TABLE_FOODS, deleteQuery, null);
    }

    /**
     * Безопасно (с возможностью синхронизации) удаляет из базы данных все продукты с
     * идентификатором данного продукта
     */
    public void deleteSafe() {
        // Первым делом удаляем записи из блюд в рецепте (так или иначе эта еда
        // никому больше не понадобится...)
        DishRecordItem.deleteByFoodID(getID());

        // This is a soft delete: the row stays with deleted = 1 and is marked unsynchronized, so
        // the deletion can be sent by sync. The "deleted = 0" condition makes a second call leave
        // the row untouched.
        ContentValues updateVal = new ContentValues();
        markUnsync(updateVal);
        updateVal.put("deleted", 1);
        // Setting user_value keeps the deleted row out of reach of clearCategorized and
        // clearUncategorized.
        updateVal.put(FOOD_USER, 1);
        History.getInstance().getDatabase().update(Food.TABLE_FOODS, updateVal,
                "deleted = 0 AND _id = " + this.getID(), null);

        // Запускаем синхронизую
        SyncEngine.getInstance().requestSync(TABLE_FOODS, "dishitems");
    }

    /**
     * Возвращает следующий свободный идентификатор для пользовательского блюда
     *
     * @param categoryID идентификаторо категории, в которой еда размещается
     * @return nextID новый индентификатор, который может быть присвоен блюду
     */
    public static long getNextCustomDishID(long categoryID) {
        // Получаем самое максимальное блюдо из категории
        long categoryLastElementID = getLastFoodID(categoryID);
        long nextID;
        // Worked example for category 5. With no rows, getLastFoodID gives 5001, whose suffix 1 is
        // below 700, so the result is 5000 + 700 = 5700. If the last id is 5702, the result is
        // 5703.
        if (categoryLastElementID % 1000 < CUSTOM_DISH_INDEX) {
            // Пользовательских блюд в категории ещё нет. Будем ставить
            // идентификатор на первый из отведённых для них
            nextID = categoryLastElementID / 1000 * 1000;
            nextID += CUSTOM_DISH_INDEX;
        } else {
            // Просто добавим порядковый номер к последнему идентификатору
            nextID = categoryLastElementID + 1;
        }

        return nextID;
    }

    /**
     * Returns the largest _id stored for the category, including rows marked deleted, since the
     * query does not filter on the deleted column.
     */
    private static long getLastFoodID(long categoryId) {
        // Формируем строку запроса
        String sql = "SELECT MAX(_id)"
                + " FROM " + TABLE_FOODS
                + " WHERE " + FOOD_CATEGORY + "=" + categoryId;

        // Создаём запрос на чтение
        SQLiteStatement statement = History.getInstance().getDatabase().compileStatement(sql);
        long frequency = statement.simpleQueryForLong();
        // MAX over no rows is NULL, which simpleQueryForLong reads as 0. Returning 1 + categoryId
        // * 1000 then sends getNextCustomDishID down the "no custom dishes yet" branch.
        if (frequency == 0) {
            // Запрос выполнен успешно, но ничего не нашёл. Пустая категория
            frequency = 1 + categoryId * 1000;
        }

        return frequency;
    }

    /**
     * Вносит добавление полей, связанных с синхронизацией базы данных
     * 
     * @param db ссылка на базу данных
     */
    public static void alterAddSyncData(SQLiteDatabase db) {
        // Adds the columns used by markSync and markUnsync and the "deleted" column that
        // deleteSafe relies on.
        SyncRecord.alterAddSyncData(db, TABLE_FOODS);
    }
    
    public static String getTableName() {
        return TABLE_FOODS;
    }

    @Override
    public String tableName() {
        return TABLE_FOODS;
    }

    @Override
    public String[] syncColumns() {
        // Popularity and recipe id are not in this list, so they are not part of sync.
        return new String[] {
                FOOD_CATEGORY, 
                FOOD_NAME, 
                FOOD_HEALTH,
                FOOD_PROTEIN,
                FOOD_FAT,
                FOOD_CARBOHYDRATE,
                FOOD_ENERGY,
                FOOD_PORTION_1_NAME,
                FOOD_PORTION_1_MULTIPLIER,
                FOOD_PORTION_1_IMAGE,
                FOOD_PORTION_2_NAME,
                FOOD_PORTION_2_MULTIPLIER,
                FOOD_PORTION_2_IMAGE,
                FOOD_PORTION_3_NAME,
                FOOD_PORTION_3_MULTIPLIER,
                FOOD_PORTION_3_IMAGE,
                FOOD_WATER,
                FOOD_ACCESS_TIME,
                FOOD_USER};
    }

    public boolean isFromOnlineSearch() {
        return mFromOnlineSearch;
    }

    public static String getHealthAlias(Context ctx, int healthValue) {
        String[] foodQuality = {
                ctx.getString(R.string.healthy),
                ctx.getString(R.string.medium),
                ctx.getString(R.string.unhealthy)
        };
        // Any value outside 0..2 gives an empty string rather than an exception.
        if (healthValue >= 0 && healthValue <= 2)
            return foodQuality[healthValue];
        return "";
    }

    /**
     * Ids at or above this value are treated as uncategorized by isCustom and clearUncategorized.
     */
    public static long UNCATEGORIZED_INDEX = 200000000;
    /**
     * The lowest per-category suffix given to user dishes. Suffixes from 0 up to this value are
     * category dishes that clearCategorized may remove.
     */
    public static long CUSTOM_DISH_INDEX = 700;
}
