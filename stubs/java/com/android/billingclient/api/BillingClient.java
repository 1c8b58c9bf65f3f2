/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient:billing), which is served
 * only from Google's Maven repository, not Maven Central. Only the members the app calls.
 * The client always connects (OK) and answers at once on the calling thread: no purchases, SKU
 * details built from the asked ids, and every purchase flow ends as USER_CANCELED with null
 * purchases. The app stays unpaid; nothing in the app can change that.
 * Test hook: TEST_PURCHASES (package-visible, empty) is filled only by test code, in this package or
 * by reflection (e.g. new Purchase("full_key_base", Purchase.PurchaseState.PURCHASED)). Its purchases are then
 * returned by INAPP queries, and a flow for a SKU found in it ends OK with that purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** Test hook, see the header. */
    static final List<Purchase> TEST_PURCHASES = new ArrayList<>();

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = SkuType.INAPP.equals(skuType)
                ? new ArrayList<>(TEST_PURCHASES) : new ArrayList<Purchase>();
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : TEST_PURCHASES) {
            if (purchase.getProducts().contains(params.mSkuDetails.getSku())) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
                return result(BillingResponseCode.OK);
            }
        }
        mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : TEST_PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.mToken)) {
                purchase.mAcknowledged = true;
            }
        }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }
}
