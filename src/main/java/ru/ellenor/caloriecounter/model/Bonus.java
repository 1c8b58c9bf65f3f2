/*
 * Stores earned bonuses as rows of a local SQLite table that syncs with a server through
 * SyncRecord and SyncEngine. Each row records when a bonus was earned, its reason code from the
 * constants below and its value; deletion only flags rows so the change can sync. checkBonuses
 * uses getBonuses to decide whether a bonus may be granted again, addBonus records one and
 * requests a sync, and getBonusTotal sums the undeleted values. Instances can also be built from
 * XML elements, which carry a description but no timestamp.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncAction;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class Bonus extends SyncRecord {
    /**
     * Первый запуск приложения
     */
    public static final int FOR_FIRST_START = 1;
    /**
     * Второй запуск приложения
     */
    public static final int FOR_SECOND_START = 2;
    /**
     * Первый ввод еды
     */
    public static final int FOR_FIRST_FOOD_ENTER = 3;
    /**
     * Ввод еды каждый день в течение недели
     */
    public static final int FOR_ALL_FOOD_ENTER = 4;
    /**
     * Полезные продукты
     */
    public static final int FOR_USEFUL_PRODUCTS = 5;
    /**
     * Первый расчет нормы калорий
     */
    public static final int FOR_CALORIE_NORM = 6;
    /**
     * Фото еды
     */
    public static final int FOR_FOOD_PHOTO = 7;
    /**
     * Первое внесение тренировки
     */
    public static final int FOR_FIRST_TRAINING_ENTER = 8;
    /**
     * Первый взвешиванние
     */
    public static final int FOR_FIRST_WEIGHT = 9;
    /**
     * Достижение нормы веса
     */
    public static final int FOR_WEIGHT_NORM = 10;
    /**
     * Регулярный ввод текущего настроения
     */
    public static final int FOR_MOOD_ENTER = 11;
    /**
     * Каждый день на этой неделе зашли в приложение
     */
    public static final int FOR_REGULAR_WEEKLY_USAGE = 12;
    /**
     * Каждая неделя - с результатом
     */
    public static final int FOR_WEEKLY_BONUSES = 13;
    /**
     * Первый рассказ о приложении ВКонтакте
     */
    public static final int FOR_SHARING_VKONTAKTE = 14;
    /**
     * Первый рассказ о приложении Фэйсбуке
     */
    public static final int FOR_SHARING_FACEBOOK = 15;
    /**
     * Первый рассказ о приложении Однокласниках
     */
    public static final int FOR_SHARING_ODNOKLASSNIKI = 16;
    /**
     * Первый рассказ о приложении в Твиттере
     */
    public static final int FOR_SHARING_TWITTER = 17;
    /**
     * Первый рассказ о приложении на сайте
     */
    public static final int FOR_SHARING_SITE = 18;
    public static final int FOR_NOTIFICATION = 20;
    /**
     * Достигли веса
     */
    public static final int FOR_WEIGHT_ACHIEVED = 21;
    /**
     * Добавление продукта (первое в день)
     */
    public static final int FOR_ADD_FOOD = 22;
    /**
     * Добавление тренировки (первой в день)
     */
    public static final int FOR_ADD_TRAINING = 23;
    /**
     * Создание списка покупок
     */
    public static final int FOR_SHOPPING = 24;
    /**
     * Первый вводе ростовых показателей
     */
    public static final int FOR_FIRST_MEASURES = 25;
    /**
     * Соблюдение нормы ростовых показателей
     */
    public static final int FOR_MEASURES_NORM = 26;
    /**
     * Бонусы, начисленные администратором
     */
    public static final int ADMIN_BONUS = 27;
    /**
     * Codes from here on have no descriptions; they go into the bonusfor column like the others.
     */
    public static final int FOR_SHARE_SMS = 28;
    public static final int FOR_SHARE_SMS_3 = 29;
    public static final int FOR_SHARE_SMS_10 = 30;
    public static final int FOR_SHARE_EMAIL = 31;
    public static final int FOR_SHARE_EMAIL_3 = 32;
    public static final int FOR_SHARE_EMAIL_10 = 33;
    public static final int FOR_FOOD_ENTER = 34;
    public static final int FOR_TRAINING_ENTER = 35;
    public static final int FOR_WEIGHT = 36;
    public static final int FOR_MEASURES = 37;
    public static final int FOR_REGULAR_TRAININGS = 38;
    public static final int FOR_GOOGLE_LIKE = 39;
    public static final int FOR_SHARING_GPLUS = 40;
    public static final int FOR_SUBSCRIBE = 41;

    public static final int CODE_BONUS_30 = 200;
    public static final int CODE_BONUS_50 = 300;
    public static final int CODE_BONUS_150 = 400;

    private static final String TABLE_BONUSES = "bonuses";
    private static final String BONUS_FOR = "bonusfor";
    private static final String BONUS_VALUE = "value";

    /**
     * timestamp holds milliseconds since the epoch, as written by addBonus; IF NOT EXISTS makes
     * repeated createTable calls harmless.
     */
    static final String CREATE_BONUSES = "CREATE TABLE IF NOT EXISTS " + TABLE_BONUSES + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "timestamp INTEGER NOT NULL, " +
            "bonusfor INTEGER NOT NULL, " +
            "value INTEGER NOT NULL, " +
            "new INT NOT NULL DEFAULT 0, " +
            "last_update INT NOT NULL DEFAULT 0, " +
            "synchronized INT NOT NULL DEFAULT 0, " +
            "deleted INT NOT NULL DEFAULT 0 " +
            ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_BONUSES);
    }
    /**
     * Milliseconds, compared against the current time in checkBonuses; zero for bonuses built from
     * XML.
     */
    private long mTimestamp;
    /**
     * The reason code as a decimal string, e.g. "22" for FOR_ADD_FOOD, even though the table
     * stores it as an integer.
     */
    private String mFor;
    private int mValue;
    /**
     * Set from XML; empty for bonuses read from the database.
     */
    private String mDescription;

    /**
     * Interval constants are in seconds; the queries multiply by 1000 to compare them with
     * millisecond timestamps.
     */
    public static final int INTERVAL_DAY = 24 * 60 * 60;
    public static final int INTERVAL_16HRS = 16 * 60 * 60;
    public static final int INTERVAL_HOUR = 60 * 60;

    /**
     * Any failure is swallowed, so fields set before it keep their values and the rest stay at
     * defaults. Example: value="abc" makes parseInt throw, leaving mFor set, mValue 0 and
     * mDescription null; a missing value attribute reads as an empty string and fails the same
     * way.
     */
    public Bonus(Element element) {
        mTimestamp = 0;
        try {
            mFor = new String(element.getAttribute("for"));
            mValue = Integer.parseInt(element.getAttribute("value"));
            mDescription = new String(element.getAttribute("description"));
        } catch (Exception e) {
        }
    }

    /**
     * Used for database rows; the description starts empty.
     */
    public Bonus(long timestamp, String matchFor, int value) {
        mTimestamp = timestamp;
        mFor = matchFor;
        mValue = value;
        mDescription = "";
    }

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public Bonus() {
    }

    public String getFor() {
        return mFor;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Returns undeleted bonuses of one reason code, limited to the last matchInterval seconds when
     * it is positive; zero or negative means all time. Example: INTERVAL_DAY (86400) sets the
     * lower bound to now minus 86,400,000 ms.
     */
    public static List<Bonus> getBonuses(int forId, int matchInterval) {
        List<Bonus> result = new ArrayList<Bonus>();
        String columnsList[] = {"timestamp", "bonusfor", "value"};

        String whereClause;
        String args[];

        if (matchInterval > 0) {
            whereClause = BONUS_FOR + " = ? AND deleted = 0";
            whereClause += " AND timestamp >= ? ";

            args = new String[2];
            // The 1000L makes the multiplication long, so large intervals do not overflow int.
            args[1] = "" + (Calendar.getInstance().getTime().getTime() - matchInterval * 1000L);
        } else {
            whereClause = BONUS_FOR + " = ? AND deleted = 0";
            args = new String[1];
        }

        // Arguments bind in order to the ? marks, so index 0 is the reason code in both branches.
        args[0] = "" + forId;
        Cursor cursor = History.getInstance().getDatabase().query(TABLE_BONUSES, columnsList, whereClause, args, null, null,
            null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The reason code comes back as a string built from the integer column; the
            // description stays empty.
            result.add(new Bonus(cursor.getLong(0), "" + cursor.getInt(1), cursor.getInt(2)));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Returns Integer.MAX_VALUE when bonuses are disabled in settings or when a matching bonus is
     * newer than intervalSinceLast seconds; otherwise the count of matches within matchInterval.
     * Example: with intervalSinceLast = INTERVAL_16HRS, a match 10 hours ago gives MAX_VALUE,
     * while a single match 20 hours ago gives 1. A caller comparing the count against a limit
     * therefore sees a blocked case as over it.
     */
    public static int checkBonuses(int forId, int matchInterval, int intervalSinceLast) {
        if (SettingsRecord.getBoolValue("disable_bonuses", false))
            return Integer.MAX_VALUE;

        List<Bonus> matchedBonuses = getBonuses(forId, matchInterval);

        Calendar now = Calendar.getInstance();
        long nowTs = now.getTimeInMillis();
        // Any bonus stamped after this moment is too recent; with intervalSinceLast = 0, minTs is
        // now, so only future timestamps block.
        long minTs = nowTs - intervalSinceLast * 1000L;

        for (int i = 0; i < matchedBonuses.size(); ++i) {
            matchedBonuses.get(i).getTimestamp();

            if (matchedBonuses.get(i).getTimestamp() > minTs) {
                return Integer.MAX_VALUE;
            }
        }

        return matchedBonuses.size();
    }

    /**
     * Writes one row stamped now in milliseconds, marked unsynced, new and not deleted, then asks
     * the sync engine to push the bonuses. Nothing here checks for earlier rows with the same
     * reason.
     */
    public static void addBonus(int forId, int credit) {
        ContentValues values = new ContentValues();

        values.put("timestamp", Calendar.getInstance().getTimeInMillis());

        values.put(BONUS_FOR, forId);
        values.put(BONUS_VALUE, credit);

        markUnsync(values);

        // new and deleted are put after markUnsync, so these values win if it also sets them.
        values.put("new", 1);
        values.put("deleted", 0);
        History.getInstance().getDatabase().insert(TABLE_BONUSES, null, values);

        // The literal is the same string as TABLE_BONUSES.
        SyncEngine.getInstance().requestSync("bonuses");
    }

    /**
     * Soft-deletes every row: the null where clause updates the whole table, and the rows remain
     * so the deletion can sync. Afterwards getBonuses and getBonusTotal find nothing.
     */
    public static void clearBonuses() {
        ContentValues values = new ContentValues();
        markUnsync(values);
        values.put("deleted", 1);
        History.getInstance().getDatabase().update(TABLE_BONUSES, values, null, null);
        SyncEngine.getInstance().requestSync(TABLE_BONUSES);
    }

    public static int getBonusTotal() {
        int result = 0;

        // The sum runs in SQL over undeleted rows only.
        String columnsList[] = {"SUM(value)"};

        String whereClause;
        String args[] = null;
        whereClause = "deleted=0";

        Cursor cursor = History.getInstance().getDatabase().query(TABLE_BONUSES, columnsList, whereClause, args, null, null,
            null);

        cursor.moveToFirst();
        // An aggregate query returns one row even with no matches, and its SUM is SQL NULL in that
        // case.
        if (!cursor.isAfterLast()) {
            result = cursor.getInt(0);
        }
        cursor.close();

        return result;
    }

    public static void alterAddSyncData(SQLiteDatabase db) {
        SyncRecord.alterAddSyncData(db, TABLE_BONUSES);
    }

    @Override
    public String[] syncColumns() {
        String[] columns =
                {"timestamp", BONUS_FOR, BONUS_VALUE};
        return columns;
    }

    @Override
    public String tableName() {
        return TABLE_BONUSES;
    }

    /**
     * Static form of tableName for callers without an instance.
     */
    public static String getTableName() {
        return TABLE_BONUSES;
    }

    @Override
    public boolean ignoreServerData(Cursor cursor, SyncAction action) {
        return false;
    }
}
