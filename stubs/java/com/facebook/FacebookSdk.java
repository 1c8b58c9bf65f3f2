/*
 * Stand-in for the Facebook Android SDK 4 (com.facebook.android:facebook-*): the app's code
 * targets an SDK generation whose APIs (ShareApi, publish_actions) later releases removed, and the
 * SDK needs Facebook's servers. Only the members the app calls. No one is ever logged in
 * (AccessToken and Profile are null); a share through ShareDialog or ShareApi reports onSuccess
 * to its callback at once, so the app's share job runs to its end.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void setClientToken(String clientToken) {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
