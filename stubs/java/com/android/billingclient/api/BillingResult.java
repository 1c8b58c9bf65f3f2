/* Stand-in for Google Play Billing Library 4 (not on Maven Central): see BillingClient. */
package com.android.billingclient.api;

/**
 * Holds only a response code; unlike Play Billing, its builder takes no debug message.
 */
public class BillingResult {
    private int mResponseCode;

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return "";
    }

    @Override
    public String toString() {
        return "Response Code: " + mResponseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int mCode;

        public Builder setResponseCode(int code) {
            mCode = code;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.mResponseCode = mCode;
            return result;
        }
    }
}
