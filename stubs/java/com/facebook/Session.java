/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook.android:facebook 3.x), whose Session
 * API later SDKs dropped; only for the dead screen social/SocialMwFragmentFacebook. No session
 * ever opens here: getActiveSession() is null, so that screen only shows its login button.
 */
package com.facebook;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    private Session() {
    }

    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }
}
