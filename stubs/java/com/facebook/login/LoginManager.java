/* Stand-in for the Facebook Android SDK 4 (see com.facebook.FacebookSdk). A login cannot happen
 * here: a login request reports onCancel to the registered callbacks. */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static LoginManager sInstance;
    private final List<FacebookCallback<LoginResult>> mCallbacks = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbacks.add(callback);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        for (FacebookCallback<LoginResult> callback : mCallbacks) {
            callback.onCancel();
        }
    }
}
