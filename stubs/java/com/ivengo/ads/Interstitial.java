/*
 * Stand-in for the Ivengo ads SDK (no public registry serves it): see AdView. Ready after
 * loadRequest; showFromActivity shows nothing.
 */
package com.ivengo.ads;

import android.app.Activity;

public class Interstitial {
    private boolean mReady;

    public Interstitial(AdType type) {
    }

    public void loadRequest(Request request) {
        mReady = true;
    }

    public boolean isReady() {
        return mReady;
    }

    public void showFromActivity(Activity activity) {
    }
}
