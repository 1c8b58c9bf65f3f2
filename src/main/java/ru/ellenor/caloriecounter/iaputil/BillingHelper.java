/*
 * Wraps a Play Billing client whose purchase updates come back to this object. startSetup starts
 * the connection and reports its result. queryInventory chains an in-app query into a subscription
 * query and hands one merged PurchaseList to the callback. launchPurchaseFlow looks up one in-app
 * SKU and opens the billing screen, storing the caller's listener in a field that
 * onPurchasesUpdated calls once and then clears. Each updated purchase then goes to
 * handlePurchase, which acknowledges completed purchases that are not yet acknowledged.
 */
package ru.ellenor.caloriecounter.iaputil;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {

    /**
     * Built once in the constructor with this object as its purchases listener, so launched flows
     * report back to onPurchasesUpdated.
     */
    private final BillingClient mBillingClient;

    /**
     * Listener of the one flow being tracked; set by launchPurchaseFlow and nulled after it is
     * told a result, so it hears at most one final outcome.
     */
    private OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener;

    /**
     * Receives whatever result the connection attempt in startSetup reports, OK or error.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    /**
     * Called once per queryInventory call, even when one or both queries return a non-OK code.
     */
    public interface InventoryCallback {
        void onQueryInventoryCompleted(PurchaseList purchaseList);
    }

    /**
     * purchases is null when the SKU lookup fails or when a newer flow replaces this one.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    /**
     * Pending purchases can reach onPurchasesUpdated, but handlePurchase skips them because their
     * state is not PURCHASED.
     */
    public BillingHelper(Context applicationContext) {
        mBillingClient = BillingClient.newBuilder(applicationContext)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Callers should check the response code themselves; an error result is passed on
                // as is.
                listener.onIabSetupFinished(billingResult);
            }

            // Disconnects are ignored, so nothing here reconnects.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * The subscription query starts only inside the in-app callback, so both result sets are in
     * the same PurchaseList before the callback runs. A non-OK result adds nothing: in-app failing
     * while subscriptions return two purchases gives a list of two.
     */
    public void queryInventory(InventoryCallback callback) throws BillingException {
        // Shared by both nested callbacks; being final lets the lambdas capture it.
        final PurchaseList purchaseList = new PurchaseList();
        final BillingClient billingClient = mBillingClient;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResultInApp, purchasesInApp) -> {
                    if (billingResultInApp.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchasesInApp) {
                            purchaseList.addPurchase(purchase);
                        }
                    }

                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            (billingResultSubs, purchasesSubs) -> {
                                if (billingResultSubs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (Purchase purchase : purchasesSubs) {
                                        purchaseList.addPurchase(purchase);
                                    }
                                }

                                // Runs after both queries, with whatever each OK result added.
                                callback.onQueryInventoryCompleted(purchaseList);
                            });
                });
    }

    public void launchPurchaseFlow(
            final Activity activity,
            String sku,
            OnIabPurchaseFinishedListener listener
    ) {
        // A listener still waiting on an earlier flow is told USER_CANCELED with null purchases
        // before it is replaced, so it gets an answer before being dropped.
        if (mOnIabPurchaseFinishedListener != null) {
            mOnIabPurchaseFinishedListener.onIabPurchaseFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        }
        mOnIabPurchaseFinishedListener = listener;

        // The details lookup covers only this one SKU and only the in-app type.
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // On a failed lookup the current listener gets the error and is cleared,
                        // and no billing screen opens.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (mOnIabPurchaseFinishedListener != null) {
                                mOnIabPurchaseFinishedListener.onIabPurchaseFinished(billingResult, null);
                                mOnIabPurchaseFinishedListener = null;
                            }
                        } else {
                            // Only the first returned detail is used; the purchase outcome arrives
                            // later through onPurchasesUpdated, not here.
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        }
                    }
                });
    }

    /**
     * Notifies the stored listener once and clears it before acknowledging, so an update with no
     * flow pending only goes to acknowledgement.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (mOnIabPurchaseFinishedListener != null) {
            mOnIabPurchaseFinishedListener.onIabPurchaseFinished(billingResult, purchases);
            mOnIabPurchaseFinishedListener = null;
        }

        // purchases may be null; each purchase in a non-null list goes on for acknowledgement.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Acts only on purchases in the PURCHASED state that are not yet acknowledged; pending and
     * already acknowledged ones are left alone. The response code is only logged, so a failed
     * acknowledgement is not retried here.
     */
    void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.e("PURCAHSE", String.valueOf(billingResult.getResponseCode()));
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        }
    }
}
