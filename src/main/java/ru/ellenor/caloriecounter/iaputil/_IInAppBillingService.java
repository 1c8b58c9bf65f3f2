/*
 * Offers methods named after billing service calls, each ignoring its arguments and returning an
 * empty Bundle or zero. Stub.asInterface returns null for any binder, so no service object comes
 * from it.
 */
package ru.ellenor.caloriecounter.iaputil;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public class _IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        return new Bundle();
    }

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        return new Bundle();
    }

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        return new Bundle();
    }

    /**
     * Returns zero whatever the arguments.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        return 0;
    }

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return 0;
    }

    public static class Stub {
        /**
         * Returns null for every binder, including a null one.
         */
        static _IInAppBillingService asInterface(IBinder binder) {
            return null;
        }
    }
}
