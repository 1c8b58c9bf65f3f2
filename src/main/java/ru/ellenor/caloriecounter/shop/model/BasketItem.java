/*
 * Converts basket entries, each an offer id with a quantity, to and from plain text so a whole
 * basket fits in one database column. An entry is written as id, "&", count, and a list as entries
 * each followed by the separator; parsing splits the same way in reverse.
 */
package ru.ellenor.caloriecounter.shop.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BasketItem {

    private String offerId;
    /**
     * Defaults to one when only an offer id is given.
     */
    private int count = 1;

    public BasketItem(String offerId) {
        this.offerId = offerId;
    }

    public BasketItem(String offerId, int count) {
        this.offerId = offerId;
        this.count = count;
    }

    /**
     * Takes the part before the first "&" as the id and the next part as the count, so "a7&2"
     * gives offer "a7" with count 2. Text with no "&", or with a count that is not a number,
     * throws.
     */
    public static BasketItem fromString(String str) {
        String[] items = str.split("&");
        return new BasketItem(items[0], Integer.valueOf(items[1]));
    }

    public static String asString(BasketItem item) {
        return item.getOfferId() + "&" + item.getCount();
    }

    public static List<BasketItem> fromString(String str, String itemsSeparator) {
        String[] items = str.split(itemsSeparator);
        List<BasketItem> result = new ArrayList<BasketItem>();
        for (String item : items) {
            result.add(fromString(item));
        }
        return result;
    }

    public static String asString(List<BasketItem> items, String itemsSeparator) {
        String result = "";
        for (BasketItem basketItem : items) {
            result += asString(basketItem) + itemsSeparator;
        }
        // An empty list yields the separator alone, which the list parser splits into no entries,
        // so an empty basket comes back as an empty list.
        return !TextUtils.isEmpty(result) ? result : itemsSeparator;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        BasketItem that = (BasketItem) o;

        if ( count != that.count ) return false;
        if ( !offerId.equals(that.offerId) ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = offerId.hashCode();
        result = 31 * result + count;
        return result;
    }
}
