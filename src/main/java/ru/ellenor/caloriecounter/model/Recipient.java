/*
 * Keeps a log of recipient addresses in the SQLite "recipients" table, each with a timestamp and a
 * type. updateRecipients writes a whole set of addresses in one transaction, and getRecipientCount
 * counts the entries of one type inside a recent time window.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.social.Recipients;

public class Recipient
{
    private static final String TABLE_RECIPIENTS = "recipients";

    private static final String RECIPIENTS_ADDRESS    = "address";
    private static final String RECIPIENTS_TYPE       = "type";

    /**
     * UNIQUE(address) ON CONFLICT REPLACE means inserting a known address replaces its old row.
     * Each address therefore appears once, carrying its latest timestamp and type.
     */
    private static final String CREATE_RECIPIENTS =
            "CREATE TABLE IF NOT EXISTS "+ TABLE_RECIPIENTS +
                "(_id TEXT PRIMARY KEY, " +
                "timestamp INTEGER NOT NULL, " +
                "address TEXT, type INT, " +
                "UNIQUE("+RECIPIENTS_ADDRESS+") ON CONFLICT REPLACE)";
    
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_RECIPIENTS);
    }

    /**
     * All inserts share one transaction, so the set is committed together; an empty set commits
     * nothing. The type is stored as the enum ordinal, so reordering Recipients.Types changes how
     * stored rows are read.
     */
    public static void updateRecipients(Set<String> recipients, Recipients.Types type)
    {
        History.getInstance().getDatabase().beginTransaction();

        for (String number : recipients)
        {
            ContentValues val = new ContentValues();
            val.put("timestamp", new Date().getTime());
            val.put(RECIPIENTS_ADDRESS, number);
            val.put(RECIPIENTS_TYPE, type.ordinal());
            History.getInstance().getDatabase().insert(TABLE_RECIPIENTS, null, val);
        }
        History.getInstance().getDatabase().setTransactionSuccessful();
        History.getInstance().getDatabase().endTransaction();
    }

    /**
     * period is in seconds and is multiplied by 1000 to get milliseconds. For example, 3600 counts
     * entries stamped within the last hour. COUNT(*) always yields exactly one row, so column 0 is
     * always there to read after moveToFirst.
     */
    public static int getRecipientCount(Recipients.Types type, long period)
    {
        String query;
        int count = 0;
        long from = Calendar.getInstance().getTime().getTime() - period*1000;
        query = "SELECT COUNT(*) from " + TABLE_RECIPIENTS + " WHERE "+
                "timestamp>=" + from + " AND " + RECIPIENTS_TYPE+"="+type.ordinal();

        Cursor cursor = History.getInstance().getDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
