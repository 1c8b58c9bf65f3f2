/* Stand-in for the Facebook Android SDK 4 (see com.facebook.FacebookSdk). Reports success at once. */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        callback.onSuccess(new Sharer.Result(null));
    }
}
