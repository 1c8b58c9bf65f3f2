/*
 * Stand-in for Google Play services base (not on Maven Central): see ConnectionResult.
 * There are no Play services here, so the check always answers SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
