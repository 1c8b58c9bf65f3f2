/* Stand-in for Google Play Billing Library 4 (not on Maven Central): see BillingClient. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
