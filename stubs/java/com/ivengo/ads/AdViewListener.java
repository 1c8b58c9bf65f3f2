/* Stand-in for the Ivengo ads SDK (no public registry serves it): see AdView. */
package com.ivengo.ads;

import java.net.URL;

public interface AdViewListener {
    void onAdViewShowAd(AdView adView);
    void onAdViewSkipAd(AdView adView);
    void onAdViewReceiveAd(AdView adView);
    void onAdViewFailWithError(AdView adView, Error error);
    void onAdViewDidFinishAd(AdView adView);
    void onAdViewWillLeaveApplicationWithUrl(AdView adView, URL url);
    void onAdViewWillReturnToApplication(AdView adView);
}
