/*
 * Stand-in for Google Play Billing Library 4 (not on Maven Central): see BillingClient.
 * The app never builds one; the package-visible constructor is for test code (BillingClient's hook).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String mProduct;
    private final int mState;
    boolean mAcknowledged;

    Purchase(String product, int state) {
        mProduct = product;
        mState = state;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProduct);
    }

    public int getPurchaseState() {
        return mState;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return "token-" + mProduct;
    }
}
