/* Stand-in for Google Mobile Ads (not on Maven Central): see AdView. Never raised here. */
package com.google.android.gms.ads;

public class LoadAdError {
}
