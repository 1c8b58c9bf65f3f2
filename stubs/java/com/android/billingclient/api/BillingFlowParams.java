/* Stand-in for Google Play Billing Library 4 (not on Maven Central): see BillingClient. */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
