/*
 * Collects purchases keyed by their first product id, so callers can ask by that id whether an
 * item is owned.
 */
package ru.ellenor.caloriecounter.iaputil;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

public class PurchaseList {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String itemType) {
        return mPurchaseMap.get(itemType);
    }

    public boolean hasPurchase(String itemType) {
        return mPurchaseMap.containsKey(itemType);
    }

    void addPurchase(Purchase purchase) {
        // A later purchase with the same first product id replaces the earlier one; any further
        // product ids are not keyed.
        mPurchaseMap.put(purchase.getProducts().get(0), purchase);
    }
}
