/* Stand-in for Google Mobile Ads (not on Maven Central): see AdView. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
