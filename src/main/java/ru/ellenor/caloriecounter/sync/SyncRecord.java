/*
 * Declares the four bookkeeping columns that sync-tracked tables carry, and the SQL to create them
 * or add them to an existing table. Subclasses name their table and synced columns. The static
 * helpers stamp a ContentValues with the current time in seconds and a synchronized flag.
 * ignoreServerData compares a row's local update time against the age carried by a SyncAction.
 */
package ru.ellenor.caloriecounter.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import ru.ellenor.caloriecounter.History;

public  abstract  class SyncRecord {

    /**
     * Name of the table whose rows this record type syncs.
     */
    public abstract  String   tableName();
    /**
     * Columns of that table that take part in synchronization.
     */
    public abstract  String[] syncColumns();

    public static final String  SYNC_COLUMN_NEW          = "new";
    public static final String  SYNC_COLUMN_LAST_UPDATE  = "last_update";
    public static final String  SYNC_COLUMN_SYNCHRONIZED = "synchronized";
    public static final String  SYNC_COLUMN_DELETED      = "deleted";

    /**
     * Column-definition fragment that goes inside a CREATE TABLE column list. Each column is an
     * integer that defaults to 0.
     */
    public static final String SYNC_COLUMNS = SYNC_COLUMN_NEW + " INT NOT NULL DEFAULT 0, " +
                                              SYNC_COLUMN_LAST_UPDATE + " INT NOT NULL DEFAULT 0, " +
                                              SYNC_COLUMN_SYNCHRONIZED + " INT NOT NULL DEFAULT 0, " +
                                              SYNC_COLUMN_DELETED + " INT NOT NULL DEFAULT 0 ";

    /**
     * Upgrades an existing table by adding the four sync columns, then marks every row as
     * unsynchronized with a fresh last_update.
     */
    public static void alterAddSyncData(SQLiteDatabase database , String table) {
        String alter1 = "ALTER TABLE " + table +
                " ADD COLUMN " + SYNC_COLUMN_NEW +
                " INT NOT NULL DEFAULT 0;";
        String alter2 = "ALTER TABLE " + table +
                " ADD COLUMN " + SYNC_COLUMN_LAST_UPDATE +
                " INT NOT NULL DEFAULT 0;";
        String alter3 = "ALTER TABLE " + table +
                " ADD COLUMN " + SYNC_COLUMN_SYNCHRONIZED +
                " INT NOT NULL DEFAULT 0;";
        String alter4 = "ALTER TABLE " + table +
                " ADD COLUMN " + SYNC_COLUMN_DELETED +
                " INT NOT NULL DEFAULT 0;";
        // Each ALTER runs in its own try. If one column already exists, its error is swallowed and
        // the remaining columns are still added, so calling this twice on the same table is
        // tolerated.
        try {
            database.execSQL(alter1);
        }
        catch (Exception ex) {
        }
        try {
            database.execSQL(alter2);
        }
        catch (Exception ex) {
        }
        try {
            database.execSQL(alter3);
        }
        catch (Exception ex) {
        }
        try {
            database.execSQL(alter4);
        }
        catch (Exception ex) {
        }
        // The update has no WHERE clause, so it stamps every existing row. Every row then counts
        // as locally changed and not yet synchronized.
        ContentValues   values = new ContentValues();
        markUnsync(values);
        database.update(table, values, null, null);
    }

    /**
     * Stores the current Unix time in seconds, narrowed to int, and clears the synchronized flag.
     */
    protected static void markUnsync(ContentValues values) {
        values.put(SyncRecord.SYNC_COLUMN_LAST_UPDATE, (int)(System.currentTimeMillis() / 1000));
        values.put(SyncRecord.SYNC_COLUMN_SYNCHRONIZED, 0);
    }

    /**
     * Same timestamp as markUnsync, but sets the synchronized flag to 1.
     */
    protected static void markSync(ContentValues values) {
        values.put(SyncRecord.SYNC_COLUMN_LAST_UPDATE, (int)(System.currentTimeMillis() / 1000));
        values.put(SyncRecord.SYNC_COLUMN_SYNCHRONIZED, 1);
    }

    /**
     * Returns true when the local row's last_update is newer than now minus action.age, both in
     * seconds. For example, with now = 1,000,000 and age = 3600 the limit is 996,400, so a row
     * updated at 999,000 returns true. The cursor must be positioned on a row that includes the
     * last_update column.
     */
    public boolean  ignoreServerData(Cursor cursor , SyncAction  action) {
        int  limit = (int)(System.currentTimeMillis() / 1000 - action.age);
        boolean  ignore = cursor.getInt(cursor.getColumnIndex(SYNC_COLUMN_LAST_UPDATE)) > limit;
        return  ignore;
    }

    /**
     * Despite the name, returns the smallest positive value in the table's timestamp column. If
     * there is none, it falls back to the current time in milliseconds.
     */
    public static long getLatestTimestamp(String  table) {
        long   dateTimestamp = Calendar.getInstance().getTime().getTime();
        String sql = "SELECT MIN(timestamp) FROM " + table +
                     " WHERE timestamp > 0";
        Cursor   cursor = History.getInstance().getDatabase().rawQuery(sql, null);
        // On an empty table MIN still yields one row, but its value is NULL and reads as 0, so the
        // ts > 0 test keeps the fallback.
        if (cursor.moveToFirst()) {
            long     ts = cursor.getLong(0);
            if (ts > 0) {
                dateTimestamp = ts;
            }
        }
        cursor.close();
        return dateTimestamp;
    }



}
