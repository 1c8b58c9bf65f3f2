package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.plus.model.people.Person;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

/**
 * Represents a single training program.
 */
public class ProgramHeader extends XmlHelper {

    static final String TABLE_NAME = "programs";
    /**
     * Columns itemId, purchased and sort are also added by alterAddPurchased and alterAddSort for
     * older databases. Keep their types and defaults the same in both places so that upgraded and
     * new tables match. Every column name here must match the keys used in init and save.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "timestamp INTEGER, " // Time, when program was created
                    + " version INTEGER, " // Program version code
                    + " name TEXT, " // Program name
                    + " author TEXT, " + // Program author
                    " icon TEXT, " + // Program icon
                    " language TEXT, " + // Program language
                    " gender INTEGER, " + // Recommended gender
                    " minAge INTEGER, " + // Minimum client age
                    " maxAge INTEGER, " + // Maximum client age
                    " minBmi FLOAT, " + // Minimum client BMI
                    " maxBmi FLOAT, " + // Maximum client BMI
                    " trainingType INTEGER, " +
                    // Program training type
                    " trainingTime FLOAT, " +
                    // Training time
                    " duration INTEGER, " + // Program duration
                    " loss FLOAT, " + // Expected weight loss
                    " health INTEGER, " + // Health impact
                    " popularity INTEGER, " + // Program popularity
                    " realLoss FLOAT, " + // Real weight loss
                    " price INTEGER, " + // Program price
                    " hidden INTEGER, " + // Non-zero if program is hidden
                    " minVersion INTEGER, " + // Minimum client version
                    " description TEXT, " + // Program description
                    " itemId TEXT, " + // Purchase item id
                    " purchased INTEGER DEFAULT 0, " +
                    // Non-zero if program was purchased
                    "sort INTEGER DEFAULT 0" + // Program sort order
                    ");";

    /**
     * mTimestamp is in seconds, not milliseconds. The XML constructor divides the parsed date by
     * 1000.
     */
    private long mId, mTimestamp;
    private int mVersion;
    private String mName, mAuthor, mIconUrl, mLanguage;
    private int mGender;
    private int mMinAge, mMaxAge;
    private float mMinBmi, mMaxBmi;
    private int mTrainingType;
    private float mTrainingTime;
    private int mDuration;
    private float mWeightLoss, mRealLoss;
    private int mHealth;
    private int mPopularity;
    private int mPrice;
    private boolean mHidden;
    private int mMinVersion;
    private String mDescription;
    private String mItemId;
    private boolean mPurchased;
    private int mSort;

    /**
     * @return program database ID
     */
    public long getId() {
        return mId;
    }

    /**
     * Set program database ID
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * @return program creation timestamp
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
     * @return program name
     */
    public String getName() {
        return mName;
    }

    /**
     * Set program name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return program version
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Set program version
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * @return program author
     */
    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Set program author
     */
    public void setAuthor(String author) {
        mAuthor = author;
    }

    /**
     * @return program icon URL
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Set program icon URL
     */
    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    /**
     * @return program language
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Set program language
     */
    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * @return recommended program gender
     */
    public int getGender() {
        return mGender;
    }

    /**
     * Set recommended gender
     */
    public void setGender(int gender) {
        mGender = gender;
    }

    /**
     * @return minimum client age
     */
    public int getMinAge() {
        return mMinAge;
    }

    /**
     * Set minimum client age
     */
    public void setMinAge(int age) {
        mMinAge = age;
    }

    /**
     * @return maximum client age
     */
    public int getMaxAge() {
        return mMaxAge;
    }

    /**
     * Set maximum client age
     */
    public void setMaxAge(int age) {
        mMaxAge = age;
    }

    /**
     * @return minimum client BMI
     */
    public float getMinBmi() {
        return mMinBmi;
    }

    /**
     * Set minimum client BMI
     */
    public void setMinBmi(float bmi) {
        mMinBmi = bmi;
    }

    /**
     * @return maximum client BMI
     */
    public float getMaxBmi() {
        return mMaxBmi;
    }

    /**
     * Set maximum client BMI
     */
    public void setMaxBmi(float bmi) {
        mMaxBmi = bmi;
    }

    /**
     * @return program training type
     */
    public int getTrainingType() {
        return mTrainingType;
    }

    /**
     * Set program training type
     */
    public void setTrainingType(int type) {
        mTrainingType = type;
    }

    /**
     * @return training time
     */
    public float getTrainingTime() {
        return mTrainingTime;
    }

    /**
     * Set training time
     */
    public void setTrainingTime(float time) {
        mTrainingTime = time;
    }

    /**
     * @return program duration
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Set program duration
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * @return expected weight loss
     */
    public float getWeightLoss() {
        return mWeightLoss;
    }

    /**
     * Set expected weight loss
     */
    public void setWeightLoss(float loss) {
        mWeightLoss = loss;
    }

    /**
     * @return program health impact
     */
    public int getHealth() {
        return mHealth;
    }

    /**
     * Set program health impact
     */
    public void setHealth(int health) {
        mHealth = health;
    }

    /**
     * @return program popularity
     */
    public int getPopularity() {
        return mPopularity;
    }

    /**
     * Set program popularity
     */
    public void setPopularity(int popularity) {
        mPopularity = popularity;
    }

    /**
     * @return real weight loss
     */
    public float getRealLoss() {
        return mRealLoss;
    }

    /**
     * Set real weight loss
     */
    public void setRealLoss(float loss) {
        mRealLoss = loss;
    }

    /**
     * @return program price
     */
    public int getPrice() {
        return mPrice;
    }

    /**
     * Set program price
     */
    public void setPrice(int price) {
        mPrice = price;
    }

    /**
     * @return {@code true} if program is hidden
     */
    public boolean isHidden() {
        return mHidden;
    }

    /**
     * Set whether this program is hidden or not
     */
    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    /**
     * @return minimum client version
     */
    public int getMinVersion() {
        return mMinVersion;
    }

    /**
     * Set minimum client version
     */
    public void setMinVersion(int version) {
        mMinVersion = version;
    }

    /**
     * @return program description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set program description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return purchase item id
     */
    public String getItemId() {
        return mItemId;
    }

    /**
     * @return {@code true} if program was purchased
     */
    public boolean isPurchased() {
        return mPurchased;
    }

    /**
     * Set program purchased
     */
    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    /**
     * @return needed value for specifying program order
     */
    public int getSort() {
        return mSort;
    }

    /**
     * Set program sort order
     */
    public void setSort(int sort) {
        mSort = sort;
    }

    /**
     * Create table for program headers
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Initialize program from his header definition
     */
    public ProgramHeader(Element elemProgram) throws ObjectParseException {
        // The program's own XML id becomes the database _id, because save writes it explicitly.
        mId = tryParseLong(elemProgram, "id", "program ID");
        // The pattern has no time part, so the date is read as midnight in the device's default
        // time zone. A parse result of 86400000 ms is stored as 86400 s.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            mTimestamp =
                    sdf.parse(elemProgram.getAttribute("date")).getTime() / 1000;
        } catch (Exception e) {
            throw new ObjectParseException("Failed to parse program date: "
                    + elemProgram.getBaseURI());
        }
        mName = elemProgram.getAttribute("name");
        mVersion =
                tryParseInt(elemProgram, "version", "program version");
        mAuthor = elemProgram.getAttribute("author");
        mIconUrl = elemProgram.getAttribute("icon");
        mLanguage = elemProgram.getAttribute("language");

        // Matching ignores case. Any other value, including an absent attribute, becomes OTHER.
        // The stored integer is the Person.Gender constant, so gender values in the table follow
        // those constants.
        String gender = elemProgram.getAttribute("gender");
        if (gender.equalsIgnoreCase("M"))
            mGender = Person.Gender.MALE;
        else if (gender.equalsIgnoreCase("F"))
            mGender = Person.Gender.FEMALE;
        else
            mGender = Person.Gender.OTHER;

        mMinAge = tryParseInt(elemProgram, "minAge", null);
        mMaxAge = tryParseInt(elemProgram, "maxAge", null);
        mMinBmi = tryParseFloat(elemProgram, "minBmi", null);
        mMaxBmi = tryParseFloat(elemProgram, "maxBmi", null);

        mTrainingType = tryParseInt(elemProgram, "trainingType", null);
        mTrainingTime = tryParseFloat(elemProgram, "trainingTime", null);
        mDuration = tryParseInt(elemProgram, "duration", "program duration");
        mWeightLoss = tryParseFloat(elemProgram, "loss", null);
        mHealth = tryParseInt(elemProgram, "health", null);
        mPopularity = tryParseInt(elemProgram, "popularity", null);

        mRealLoss = tryParseFloat(elemProgram, "realLoss", null);
        mPrice = tryParseInt(elemProgram, "price", null);

        // Any non-zero number marks the program hidden, the same rule init applies to the stored
        // column.
        mHidden = tryParseInt(elemProgram, "hidden", null) != 0;
        mMinVersion = tryParseInt(elemProgram, "minVersion", null);

        // getElementsByTagName searches all descendants, not only direct children. Only the first
        // match is used.
        NodeList nlDescriptions = elemProgram.getElementsByTagName("description");
        if (nlDescriptions.getLength() == 0) {
            throw new ObjectParseException("No program description");
        }

        mDescription = ((Element) nlDescriptions.item(0)).getTextContent();
        // An absent itemId attribute is stored as an empty string.
        mItemId = elemProgram.getAttribute("itemId");
        mSort = tryParseInt(elemProgram, "sort", null);
    }

    /**
     * Initialize header from database using program ID
     */
    public ProgramHeader(SQLiteDatabase db, long id) throws ObjectNotFoundException {
        // The ID is passed both as a query argument and for the error message. init then
        // overwrites mId with the row's own _id, which is the same value.
        mId = id;
        Cursor cursor =
                db.query(TABLE_NAME, null, "_id=?", new String[]{"" + id}, null, null, null);
        // The cursor is closed on both the not-found path and the success path.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new ObjectNotFoundException("Failed to find program id " + id);
        }

        init(cursor);

        cursor.close();
    }

    /**
     * Initialize header from database using cursor
     */
    public ProgramHeader(Cursor cursor) {
        init(cursor);
    }

    /**
     * Init object from cursor
     */
    private void init(Cursor cursor) {
        // init needs every listed column to exist. On an older database, alterAddPurchased and
        // alterAddSort must have run first. The purchased column is not read here, so mPurchased
        // stays false for headers loaded from the database.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        mVersion = cursor.getInt(cursor.getColumnIndex("version"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mAuthor = cursor.getString(cursor.getColumnIndex("author"));
        mIconUrl = cursor.getString(cursor.getColumnIndex("icon"));
        mLanguage = cursor.getString(cursor.getColumnIndex("language"));
        mGender = cursor.getInt(cursor.getColumnIndex("gender"));
        mMinAge = cursor.getInt(cursor.getColumnIndex("minAge"));
        mMaxAge = cursor.getInt(cursor.getColumnIndex("maxAge"));
        mMinBmi = cursor.getFloat(cursor.getColumnIndex("minBmi"));
        mMaxBmi = cursor.getFloat(cursor.getColumnIndex("maxBmi"));
        mTrainingType = cursor.getInt(cursor.getColumnIndex("trainingType"));
        mTrainingTime = cursor.getFloat(cursor.getColumnIndex("trainingTime"));
        mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
        mWeightLoss = cursor.getFloat(cursor.getColumnIndex("loss"));
        mHealth = cursor.getInt(cursor.getColumnIndex("health"));
        mPopularity = cursor.getInt(cursor.getColumnIndex("popularity"));
        mRealLoss = cursor.getFloat(cursor.getColumnIndex("realLoss"));
        mPrice = cursor.getInt(cursor.getColumnIndex("price"));
        mHidden =
                cursor.getInt(cursor.getColumnIndex("hidden")) != 0;
        mMinVersion = cursor.getInt(cursor.getColumnIndex("minVersion"));
        mDescription = cursor.getString(cursor.getColumnIndex("description"));
        mItemId = cursor.getString(cursor.getColumnIndex("itemId"));
        mSort = cursor.getInt(cursor.getColumnIndex("sort"));
    }

    /**
     * Save header to database
     */
    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // The _id is written explicitly so the row keeps the program's own ID instead of an
        // autoincrement value. This is an insert, so an existing row with the same _id is not
        // overwritten. purchased is not written either, so new rows get its default of 0.
        values.put("_id", mId);
        values.put("timestamp", mTimestamp);
        values.put("version", mVersion);
        values.put("name", mName);
        values.put("author", mAuthor);
        values.put("icon", mIconUrl);
        values.put("language", mLanguage);
        values.put("gender", mGender);
        values.put("minAge", mMinAge);
        values.put("maxAge", mMaxAge);
        values.put("minBmi", mMinBmi);
        values.put("maxBmi", mMaxBmi);
        values.put("trainingType", mTrainingType);
        values.put("trainingTime", mTrainingTime);
        values.put("duration", mDuration);
        values.put("loss", mWeightLoss);
        values.put("health", mHealth);
        values.put("popularity", mPopularity);
        values.put("realLoss", mRealLoss);
        values.put("price", mPrice);
        // Booleans are stored as 1 or 0 to match the non-zero test in init.
        values.put("hidden", mHidden ? 1 : 0);
        values.put("minVersion", mMinVersion);
        values.put("description", mDescription);
        values.put("itemId", mItemId);
        values.put("sort", mSort);

        db.insert(TABLE_NAME, null, values);
    }

    /**
     * @return list of all top-level program descriptions
     */
    public static List<ProgramHeader> getHeaders(Context context, SQLiteDatabase db) {
        // If the package lookup fails, versionCode stays 0 and only programs with minVersion 0 or
        // lower are listed.
        int versionCode = 0;

        try {
            PackageInfo pinfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            // Version code stays 0
        }

        List<ProgramHeader> headers = new ArrayList<>();

        // Header with ID 1 is not shown to user
        Cursor c = db.query(TABLE_NAME, null, "minVersion<=? AND _id!=?",
                new String[]{"" + versionCode, "1"}, null, null, "sort,_id");
        // On an empty result moveToFirst fails, isAfterLast is already true, and an empty list is
        // returned.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            headers.add(new ProgramHeader(c));
        c.close();

        return headers;
    }

    /**
     * Add item ID and purchased columns
     */
    public static void alterAddPurchased(SQLiteDatabase db) {
        // execSQL runs a single statement, so each column is added with its own call. Adding a
        // column that already exists fails, so this must only run on tables created before these
        // columns existed.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD itemId TEXT; ");
        db.execSQL("ALTER TABLE " + TABLE_NAME
                + " ADD purchased INTEGER DEFAULT 0;");
    }

    /**
     * Add sort column
     */
    public static void alterAddSort(SQLiteDatabase db) {
        // The default of 0 gives every existing row the same sort value, so their order falls back
        // to _id in getHeaders.
        db.execSQL("ALTER TABLE " + TABLE_NAME
                + " ADD sort INTEGER DEFAULT 0;");
    }

}
