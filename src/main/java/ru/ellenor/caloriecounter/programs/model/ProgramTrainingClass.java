/*
 * Stores, for each program and training class, the training items of that class, one
 * programtrainingclasses row per item holding the training id and its duration. Items are parsed
 * from an XML class element holding training children, or loaded from the table for one program
 * and class; save writes them back row by row. getTrainingClasses rebuilds all classes of a
 * program by first finding the distinct class numbers and then loading each class separately.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class ProgramTrainingClass extends XmlHelper
{
    private static final String TABLE_NAME = "programtrainingclasses";

    private static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            " program_id INTEGER, " +
            " training_class INTEGER, " +
            " training_id INTEGER, " +
            " duration FLOAT " +
            " )";


    private long mId;

    private long mProgramId;
    private int mTrainingClass;

    /**
     * The getter hands out this same list, so changes made through it are what save later writes.
     */
    private List<Item> mTrainingIds = new ArrayList<Item>();

    public long getId()
    {
        return mId;
    }

    public void setId(long id)
    {
        mId = id;
    }

    public long getProgramId()
    {
        return mProgramId;
    }

    public void setProgramId(long programId)
    {
        mProgramId = programId;
    }

    public int getTrainingClass()
    {
        return mTrainingClass;
    }

    public void setTrainingClass(int trainingClass)
    {
        mTrainingClass = trainingClass;
    }

    public List<Item> getTrainingIds()
    {
        return mTrainingIds;
    }

    public void setTrainingIds(List<Item> trainingIds)
    {
        mTrainingIds = trainingIds;
    }

    public ProgramTrainingClass() {
    }

    /**
     * Loads every item stored for the given program and class; with no matching rows the item list
     * stays empty.
     */
    public ProgramTrainingClass(SQLiteDatabase db, long programId, int trainingClass) {
        mProgramId = programId;
        mTrainingClass = trainingClass;
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                "program_id=? AND training_class=?",
                new String[]{ programId + "", trainingClass + ""},
                null,
                null,
                null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            mTrainingIds.add(new Item(
                    cursor.getLong(cursor.getColumnIndex("training_id")),
                    cursor.getFloat(cursor.getColumnIndex("duration"))));
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * The class number comes from the element's "id"; getElementsByTagName matches training
     * elements at any depth under it, not only direct children, in document order.
     */
    public ProgramTrainingClass(long programId, Element element)
        throws ObjectParseException
    {
        mProgramId = programId;
        mTrainingClass = tryParseInt(element, "id", "training class");
        NodeList nodes = element.getElementsByTagName("training");
        for(int i = 0; i < nodes.getLength(); ++i)
        {
            Element node = (Element) nodes.item(i);
            Item item = new Item();
            item.trainingId = tryParseLong(node, "id", "training item id");
            item.duration = tryParseFloat(node, "duration", "training item duration");
            mTrainingIds.add(item);
        }
    }

    // Stores one row per training item of this class
    public void save(SQLiteDatabase db) {
        for(int i = 0; i < mTrainingIds.size(); ++i) {
            ContentValues values = new ContentValues();
            values.put("program_id", mProgramId);
            values.put("training_class", mTrainingClass);
            values.put("training_id", mTrainingIds.get(i).trainingId);
            values.put("duration", mTrainingIds.get(i).duration);
            // mId is overwritten on each pass, so it ends as the id of the last row inserted; with
            // no items it is left unchanged.
            mId = db.insert(TABLE_NAME, null, values);
        };
    }

    public static void clearByProgram(SQLiteDatabase db, long programId)
    {
        // Deletes the rows of all classes of the program.
        db.delete(TABLE_NAME, "program_id=?", new String[]{programId + ""});
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static Map<Integer, ProgramTrainingClass> getTrainingClasses(SQLiteDatabase db, long programId) {
        Map<Integer, ProgramTrainingClass> result = new HashMap<Integer, ProgramTrainingClass>();
        // DISTINCT yields each class once: rows with classes 1, 1 and 2 give two map entries, 1
        // and 2, each then filled by its own query.
        String query = "SELECT DISTINCT training_class AS class FROM "
                + TABLE_NAME + " WHERE program_id=" + programId;
        // The class list is read through the History singleton's database, while each class's
        // items are read from db, so both are expected to be the same database.
        Cursor cursor = History.getInstance().getDatabase().rawQuery(query, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProgramTrainingClass ptc = new ProgramTrainingClass(
                    db,
                    programId,
                    cursor.getInt(cursor.getColumnIndex("class")));
            result.put(ptc.getTrainingClass(), ptc);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Being a non-static inner class, each Item needs an enclosing ProgramTrainingClass instance,
     * which the constructors here supply implicitly.
     */
    public class Item
    {
        public long trainingId;
        public float duration;

        public Item() {
        }

        public Item(long id, float duration) {
            trainingId = id;
            this.duration = duration;
        }
    }
}
