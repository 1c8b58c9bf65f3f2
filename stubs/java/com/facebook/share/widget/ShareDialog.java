/* Stand-in for the Facebook Android SDK 4 (see com.facebook.FacebookSdk). No dialog is shown:
 * show() reports onSuccess to the registered callback at once. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareLinkContent content) {
        if (mCallback != null) {
            mCallback.onSuccess(new Sharer.Result(null));
        }
    }
}
