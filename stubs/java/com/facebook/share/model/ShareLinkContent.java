/* Stand-in for the Facebook Android SDK 4 (see com.facebook.FacebookSdk). */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Stores only the content URL, with no getter, unlike the SDK.
 */
public final class ShareLinkContent {
    private final Uri mContentUrl;

    private ShareLinkContent(Uri contentUrl) {
        mContentUrl = contentUrl;
    }

    public static final class Builder {
        private Uri mContentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(mContentUrl);
        }
    }
}
