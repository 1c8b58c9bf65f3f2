/*
 * Stand-in for Google Analytics for Android (not on Maven Central): see GoogleAnalytics.
 * send keeps the last 50 hits (with the current screen name) in mHits; nothing more.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Tracker {
    final LinkedList<Map<String, String>> mHits = new LinkedList<>();
    private String mScreenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mHits.add(hit);
        if (mHits.size() > 50) {
            mHits.removeFirst();
        }
    }
}
