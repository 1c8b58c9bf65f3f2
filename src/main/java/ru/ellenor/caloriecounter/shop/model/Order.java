/*
 * Keeps placed shop orders in an SQLite table whose first eleven columns repeat the user info
 * layout, followed by the delivery and payment ordinals, the basket text and a timestamp. Saving
 * starts from the user info's content values and adds the rest; loading reads columns by position
 * and rebuilds the user info from the same cursor row. Totals look up each basket entry's offer to
 * price it.
 */
package ru.ellenor.caloriecounter.shop.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;

public class Order {

    private static final String TABLE_ORDERS = "orders";
    private static final String ORDER_NAME = "name";
    private static final String ORDER_LASTNAME = "lastname";
    private static final String ORDER_EMAIL = "email";
    private static final String ORDER_PHONE = "phone";
    private static final String ORDER_STREET = "street";
    private static final String ORDER_HOUSE = "house";
    private static final String ORDER_BUILDING = "building";
    private static final String ORDER_APARTMENT = "apartment";
    private static final String ORDER_CITY = "city";
    private static final String ORDER_INDEX = "_index";
    private static final String ORDER_DELIVERY = "delivery";
    private static final String ORDER_PAYSYSTEM = "paysystem";
    private static final String ORDER_BASKET_ITEMS = "basket_items";
    private static final String CREATE_ORDERS = "CREATE TABLE IF NOT EXISTS " + TABLE_ORDERS + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ORDER_NAME + " TEXT NOT NULL, " +
            ORDER_LASTNAME + " TEXT, " +
            ORDER_EMAIL + " TEXT NOT NULL, " +
            ORDER_PHONE + " TEXT NOT NULL, " +
            ORDER_STREET + " TEXT, " +
            ORDER_HOUSE + " TEXT, " +
            ORDER_BUILDING + " TEXT, " +
            ORDER_APARTMENT + " TEXT, " +
            ORDER_CITY + " TEXT, " +
            ORDER_INDEX + " TEXT, " +
            ORDER_DELIVERY + " INT NOT NULL, " +
            ORDER_PAYSYSTEM + " INT NOT NULL, " +
            ORDER_BASKET_ITEMS + " TEXT, " +
            "timestamp INTEGER NOT NULL)";

    /**
     * Separates basket entries in the stored text; split treats it as a regular expression, and it
     * has no special characters.
     */
    private static final String ITEM_SEPARATOR = "-;-";

    /**
     * Database _id, which stays 0 until set from a loaded row.
     */
    private int id;
    private UserInfo userInfo;
    private Date date;
    private Delivery delivery;
    private PaySystem paySystem;
    private List<BasketItem> basketItems;
    private String result;

    public Order() {}

    public Order(UserInfo userInfo, Delivery delivery, PaySystem paySystem, List<BasketItem> basketItems) {
        this.userInfo = userInfo;
        this.delivery = delivery;
        this.paySystem = paySystem;
        this.basketItems = basketItems;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public PaySystem getPaySystem() {
        return paySystem;
    }

    public List<BasketItem> getBasketItems() {
        return basketItems;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public void setPaySystem(PaySystem paySystem) {
        this.paySystem = paySystem;
    }

    public void setBasketItems(List<BasketItem> basketItems) {
        this.basketItems = basketItems;
    }

    public static String deliveryToDisplayName(Context context, Delivery delivery) {
        // Indexes the resource array by enum ordinal, so the array entries must follow the enum
        // declaration order; the same holds for payments below.
        return context.getResources().getStringArray(R.array.deliveries)[delivery.ordinal()];
    }

    public static String paymentToDisplayName(Context context, PaySystem paySystem) {
        return context.getResources().getStringArray(R.array.payments)[paySystem.ordinal()];
    }

    /**
     * Adds count times parsed price for each entry, skipping any entry whose offer lookup returns
     * null or whose price text does not parse as a number.
     */
    public int getTotal() {
        int sum = 0;
        for (int i = 0; i < basketItems.size(); i++) {
            BasketItem basketItem = basketItems.get(i);
            final Offer offer = Offer.getOfferById(basketItem.getOfferId());
            if ( offer == null ) {
                continue;
            }
            double price;
            try {
                price = Double.parseDouble(offer.getPrice());
            } catch ( Exception ignored ) {
                continue;
            }
            // The compound assignment casts back to int after each addition, dropping the fraction
            // at every step: count 3 at price 99.9 adds 299.7 and leaves 299.
            sum += basketItem.getCount() * price;
        }
        return sum;
    }

    public static final int MIN_ORDER_MOSCOW = 1500;
    public static final int MIN_ORDER_REGIONS = 1000;

    public static int getOrderTotal() {
        // The temporary order carries only the current basket, since getTotal reads nothing else.
        return new Order(null, null, null, WeightApp.getInstance().getBasketService().getBasketItems()).getTotal();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_ORDERS);
    }

    public void add() {
        // Starts from the user info values because both tables use the same names for their first
        // columns. User info, delivery, payment and basket items must all be set, or this throws.
        ContentValues values = getUserInfo().createUserInfoValues();
        values.put(ORDER_DELIVERY, getDelivery().ordinal());
        values.put(ORDER_PAYSYSTEM, getPaySystem().ordinal());
        values.put(ORDER_BASKET_ITEMS, BasketItem.asString(getBasketItems(), ITEM_SEPARATOR));
        // Milliseconds since the epoch, which getOrders turns back into the order date.
        values.put("timestamp", new Date().getTime());
        History.getInstance().getDatabase().insert(TABLE_ORDERS, null, values);
    }

    public static List<Order> getOrders() {
        final List<Order> orders = new ArrayList<Order>();
        SQLiteDatabase db = History.getInstance().getDatabase();
        // With no column list, columns come in table order: 0 is _id, 1 to 10 the user info
        // fields, 11 delivery, 12 payment, 13 basket text, 14 timestamp.
        final Cursor cursor = db.query(TABLE_ORDERS, null, null, null, null, null, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        cursor.moveToFirst();
        while ( !cursor.isAfterLast() ) {
            final Order order = new Order();
            order.setId(cursor.getInt(0));
            // UserInfo reads indexes 0 to 10, so its id becomes this order's _id rather than a
            // user_info row id.
            order.setUserInfo(new UserInfo(cursor));
            // The ordinal lookup depends on the enum order matching what add stored.
            order.setDelivery(Delivery.values()[cursor.getInt(11)]);
            order.setPaySystem(PaySystem.values()[cursor.getInt(12)]);
            order.setBasketItems(BasketItem.fromString(cursor.getString(13), ITEM_SEPARATOR));
            order.setDate(new Date(cursor.getLong(14)));
            orders.add(order);
            cursor.moveToNext();
        }
        cursor.close();
        return orders;
    }

    public void delete() {
        SQLiteDatabase db = History.getInstance().getDatabase();
        // An order that was never loaded keeps id 0, which no AUTOINCREMENT row has, so nothing is
        // deleted.
        db.delete(TABLE_ORDERS, "_id=" + getId(), null);
    }
}
