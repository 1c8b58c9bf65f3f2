/*
 * Stand-in for Google Mobile Ads (not on Maven Central): see AdView. load hands a new ad to the
 * callback at once; show(Activity) shows nothing (the app sets no FullScreenContentCallback).
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void show(Activity activity) {
    }
}
