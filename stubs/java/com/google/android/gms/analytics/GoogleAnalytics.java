/*
 * Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics),
 * served only from Google's Maven repository. Nothing is sent anywhere: trackers only keep the
 * last hits in memory (Tracker.mHits, package-visible).
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
