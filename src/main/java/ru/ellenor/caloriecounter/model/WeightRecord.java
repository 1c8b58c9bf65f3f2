/*
 * Stores body-weight entries in the SQLite table "weights" and reads them back, keeping one live
 * row per day. Rows are never updated in place: save marks the day's live rows with deleted = 1,
 * inserts a fresh row flagged new, then asks SyncEngine to sync the table. The read methods go
 * through History's shared database and skip deleted rows, but getCount and clear ignore that
 * flag. The Cursor constructor depends on the column order _ID, timestamp, value that both row
 * queries project.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class WeightRecord extends SyncRecord implements ChartData, Record {
    private static final String TABLE_WEIGHTS = "weights";
    private static final String WEIGHT_VALUE = "value";
    /**
     * timestamp holds epoch milliseconds from Date.getTime. The four INT columns default to 0;
     * deleted = 1 hides a row from the reads below, and every insert from save sets new = 1.
     */
    private static final String CREATE_WEIGHTS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_WEIGHTS + "("+
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "timestamp INTEGER NOT NULL, "+
                    WEIGHT_VALUE + " INTEGER NOT NULL, "+
                    "new INT NOT NULL DEFAULT 0, "+
                    "last_update INT NOT NULL DEFAULT 0, "+
                    "synchronized INT NOT NULL DEFAULT 0, "+
                    "deleted INT NOT NULL DEFAULT 0 "+
            ");";

    private Date mTimestamp;
    private int mValue;
    private long mID;

    public long getID() {
        return mID;
    }

    public void setID(long ID) {
        mID = ID;
    }

    @Override
    public Date getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    @Override
    public void setValue(int value) {
        mValue = value;
    }

    /**
     * A new record is stamped with the current moment; set another timestamp before save to file
     * it under a different day.
     */
    public WeightRecord() {
        mTimestamp = Calendar.getInstance().getTime();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_WEIGHTS);
    }

    /**
     * Returns the newest live record, or null when no live row exists; sorting by timestamp DESC
     * makes the first cursor row the latest.
     */
    public static WeightRecord getLastWeight() {
        String[] COLUMNS = {
                BaseColumns._ID,
                "timestamp",
                WEIGHT_VALUE
        };

        Cursor cursor = History.getInstance().getDatabase().query(
                "weights",
                COLUMNS,
                "deleted = 0",
                null,
                null, null,
                "timestamp DESC");
        cursor.moveToFirst();
        // moveToFirst on an empty cursor leaves it after the last row, so this check is the
        // emptiness test.
        if (!cursor.isAfterLast()) {
            WeightRecord result = new WeightRecord(cursor);
            cursor.close();
            return result;
        }
        cursor.close();
        return null;
    }

    /**
     * Collects live records from the start of the day of from to the end of the day of to, both
     * ends inclusive, oldest first, and returns an empty list when none match. The bounds are
     * bound as strings of epoch milliseconds.
     */
    public static List<WeightRecord> getWeights(Calendar from, Calendar to) {
        ArrayList<WeightRecord> result = new ArrayList<WeightRecord>();

        String[] COLUMNS = {
                BaseColumns._ID,
                "timestamp",
                WEIGHT_VALUE
        };

        Cursor cursor = History.getInstance().getDatabase().query(
                "weights",
                COLUMNS,
                "deleted = 0 AND timestamp >= ? AND timestamp <= ?",
                new String[]{
                        "" + History.getStartTime(from).getTime(),
                        "" + History.getEndTime(to).getTime()
                },
                null, null,
                "timestamp ASC");
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            WeightRecord record = new WeightRecord(cursor);
            result.add(record);

            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Returns the record for one calendar day, or null. If the day somehow holds several live
     * rows, the earliest is returned because getWeights sorts ascending.
     */
    public static WeightRecord getWeight(Calendar day) {
        List<WeightRecord> weights = getWeights(day, day);
        if (weights.size() > 0) {
            return weights.get(0);
        } else {
            return null;
        }
    }

    /**
     * Example: saving 70 at 08:00 and then 72 at 21:00 on the same day. The second save marks the
     * 08:00 row deleted and inserts the 21:00 row, so getWeight for that day returns 72.
     */
    public boolean save() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTimestamp());

        // Earlier records of the same day are marked as deleted
        ContentValues values = new ContentValues();
        markUnsync(values);
        values.put("deleted", 1);

        // The range is the whole day containing the timestamp, so a live row later in that day is
        // marked deleted as well, not only earlier ones.
        History.getInstance().getDatabase().update(
                TABLE_WEIGHTS,
                values,
                "deleted = 0 AND timestamp >= ? AND timestamp <= ?",
                new String[] {
                        "" + History.getStartTime(calendar).getTime(),
                        "" + History.getEndTime(calendar).getTime()
                }
        );

        values = new ContentValues();
        values.put("timestamp", getTimestamp().getTime());
        values.put(WEIGHT_VALUE, getValue());
        markUnsync(values);
        values.put("new", 1);
        final long id = History.getInstance().getDatabase().insert(TABLE_WEIGHTS, null, values);
        // insert returns -1 on failure. In that case the day's old rows stay marked deleted, no
        // sync is requested and false is returned.
        if (id != -1) {
            setID(id);
            SyncEngine.getInstance().requestSync(TABLE_WEIGHTS);
            return true;
        }

        return false;
    }

    /**
     * Columns are read by position (0 _ID, 1 timestamp, 2 value), so any cursor passed here must
     * project them in that order.
     */
    public WeightRecord(Cursor cursor) {
        setID(cursor.getLong(0));
        setTimestamp(new Date(cursor.getLong(1)));
        setValue(cursor.getInt(2));
    }

    public static void alterAddSyncData(SQLiteDatabase database) {
        alterAddSyncData(database, TABLE_WEIGHTS);
    }

    @Override
    public String tableName() {
        return TABLE_WEIGHTS;
    }

    @Override
    public String[] syncColumns() {
        return new String[] {
            "timestamp", WEIGHT_VALUE
        };
    }

    /**
     * Physically removes every row, live or soft-deleted, without setting any sync flags.
     */
    public static void clear() {
        History.getInstance().getDatabase().delete(WeightRecord.getTableName(), null, null);
    }

    public static String getTableName() {
        return TABLE_WEIGHTS;
    }

    /**
     * Counts rows whose timestamp lies between the exact instants last and now, inclusive, with no
     * day rounding and no filter on the deleted flag. The millisecond values are concatenated
     * straight into the SQL text.
     */
    public static int getCount(Calendar last, Calendar now) {
        String query = "SELECT COUNT(*) from " + TABLE_WEIGHTS + " WHERE timestamp >= " + last.getTime().getTime() +
                " AND timestamp <= " + now.getTime().getTime();

        Cursor cursor = History.getInstance().getDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        final int result = cursor.getInt(0);
        cursor.close();
        return result;
    }
}
