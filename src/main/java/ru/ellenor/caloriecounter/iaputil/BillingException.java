/*
 * Checked exception that carries a Play Billing result, built only within this package and read
 * back through getResult.
 */
package ru.ellenor.caloriecounter.iaputil;

import com.android.billingclient.api.BillingResult;

public class BillingException extends Exception {

    private BillingResult mBillingResult;

    BillingException(BillingResult result) {
        mBillingResult = result;
    }

    public BillingResult getResult() {
        return mBillingResult;
    }
}
