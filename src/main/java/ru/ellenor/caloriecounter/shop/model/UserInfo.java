/*
 * Holds a customer's name, contact details and address, and stores them as rows of an SQLite
 * table. Column order is fixed by the CREATE statement and read back by position in the cursor
 * constructor; the orders table feeds that same constructor because its first eleven columns
 * follow this layout. isInDB reports whether a row equal in every stored field already exists.
 */
package ru.ellenor.caloriecounter.shop.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.ellenor.caloriecounter.History;

public class UserInfo implements Serializable {

    private static final String TABLE_USER_INFO = "user_info";

    private static final String USER_INFO_NAME = "name";
    private static final String USER_INFO_LASTNAME = "lastname";
    private static final String USER_INFO_EMAIL = "email";
    private static final String USER_INFO_PHONE = "phone";
    private static final String USER_INFO_STREET = "street";
    private static final String USER_INFO_HOUSE = "house";
    private static final String USER_INFO_BUILDING = "building";
    private static final String USER_INFO_APARTMENT = "apartment";
    private static final String USER_INFO_CITY = "city";
    private static final String USER_INFO_INDEX = "_index";

    /**
     * The column order here fixes the indexes the cursor constructor reads, so adding or moving a
     * column also means changing those indexes and the orders table layout.
     */
    private static final String CREATE_USER_INFO = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_INFO + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            USER_INFO_NAME + " TEXT NOT NULL, " +
            USER_INFO_LASTNAME + " TEXT, " +
            USER_INFO_EMAIL + " TEXT NOT NULL, " +
            USER_INFO_PHONE + " TEXT NOT NULL, " +
            USER_INFO_STREET + " TEXT, " +
            USER_INFO_HOUSE + " TEXT, " +
            USER_INFO_BUILDING + " TEXT, " +
            USER_INFO_APARTMENT + " TEXT, " +
            USER_INFO_CITY + " TEXT, " +
            USER_INFO_INDEX + " TEXT)";

    private int id;
    private String name;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Starts non-null so address setters work on a fresh instance without extra setup.
     */
    private Address address = new Address();

    public UserInfo() {
    }

    /**
     * Reads indexes 0 to 10 in table order; the cursor must already point at a row.
     */
    public UserInfo(Cursor cursor) {
        setId(cursor.getInt(0));
        setName(cursor.getString(1));
        setLastName(cursor.getString(2));
        setEmail(cursor.getString(3));
        setPhone(cursor.getString(4));
        getAddress().setStreet(cursor.getString(5));
        getAddress().setHouse(cursor.getString(6));
        getAddress().setBuilding(cursor.getString(7));
        getAddress().setApartment(cursor.getString(8));
        getAddress().setLocality(cursor.getString(9));
        getAddress().setIndex(cursor.getString(10));
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_INFO);
    }

    /**
     * These keys double as orders table column names, which Order.add relies on when it extends
     * these values.
     */
    public ContentValues createUserInfoValues() {
        ContentValues values = new ContentValues();
        values.put(USER_INFO_NAME, getName());
        values.put(USER_INFO_LASTNAME, getLastName());
        values.put(USER_INFO_EMAIL, getEmail());
        values.put(USER_INFO_PHONE, getPhone());
        values.put(USER_INFO_STREET, getAddress().getStreet());
        values.put(USER_INFO_HOUSE, getAddress().getHouse());
        values.put(USER_INFO_BUILDING, getAddress().getBuilding());
        values.put(USER_INFO_APARTMENT, getAddress().getApartment());
        values.put(USER_INFO_CITY, getAddress().getLocality());
        values.put(USER_INFO_INDEX, getAddress().getIndex());
        return values;
    }

    /**
     * Inserts unconditionally, so calling it twice stores two identical rows under different ids.
     */
    public void add() {
        History.getInstance().getDatabase().insert(TABLE_USER_INFO, null, createUserInfoValues());
    }

    public boolean isInDB() {
        // Builds one AND clause over all ten stored fields, so only a row equal in every field
        // counts; the id is not compared.
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendMatch(where, args, USER_INFO_NAME, getName());
        appendMatch(where, args, USER_INFO_LASTNAME, getLastName());
        appendMatch(where, args, USER_INFO_EMAIL, getEmail());
        appendMatch(where, args, USER_INFO_PHONE, getPhone());
        appendMatch(where, args, USER_INFO_STREET, getAddress().getStreet());
        appendMatch(where, args, USER_INFO_HOUSE, getAddress().getHouse());
        appendMatch(where, args, USER_INFO_BUILDING, getAddress().getBuilding());
        appendMatch(where, args, USER_INFO_APARTMENT, getAddress().getApartment());
        appendMatch(where, args, USER_INFO_CITY, getAddress().getLocality());
        appendMatch(where, args, USER_INFO_INDEX, getAddress().getIndex());
        String selection = where.toString();
        // null values match a stored NULL
        String[] selectionArgs = args.toArray(new String[args.size()]);
        SQLiteDatabase db = History.getInstance().getDatabase();
        boolean exists = false;
        // A null field is matched with IS NULL, so it finds rows where that column is NULL.
        final Cursor cursor = db.query(TABLE_USER_INFO, null, selection, selectionArgs, null, null, null);
        // Any match counts, so a duplicate that is already stored still gives true.
        if ( cursor.getCount() > 0 ) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Appends each condition together with its argument so placeholders and args stay in the same
     * order. For name "Ann" and a null lastname, the clause so far reads name = ? AND lastname IS
     * NULL, with args [Ann].
     */
    private static void appendMatch(StringBuilder selection, List<String> args, String column, String value) {
        if ( selection.length() > 0 ) {
            selection.append(" AND ");
        }
        // No argument is added here, since a comparison with = is never true against a NULL
        // column.
        if ( value == null ) {
            selection.append(column).append(" IS NULL");
        } else {
            selection.append(column).append(" = ?");
            args.add(value);
        }
    }

    /**
     * Loads every row in the order the query returns them; an empty table gives an empty list,
     * since isAfterLast is already true.
     */
    public static List<UserInfo> getUserInfos() {
        SQLiteDatabase db = History.getInstance().getDatabase();
        final List<UserInfo> userInfos = new ArrayList<UserInfo>();
        final Cursor cursor = db.query(TABLE_USER_INFO, null, null, null, null, null, null);
        cursor.moveToFirst();
        while ( !cursor.isAfterLast() ) {
            final UserInfo userInfo = new UserInfo(cursor);
            userInfos.add(userInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return userInfos;
    }

    /**
     * Deletes by id, so only an instance loaded from the table matches a row; a new one still has
     * id 0.
     */
    public void delete() {
        SQLiteDatabase db = History.getInstance().getDatabase();
        db.delete(TABLE_USER_INFO, "_id=" + getId(), null);
    }
}
