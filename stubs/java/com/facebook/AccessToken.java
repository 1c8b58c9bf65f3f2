/* Stand-in for the Facebook Android SDK 4 (see FacebookSdk). No one logs in: no current token. */
package com.facebook;

import java.util.Set;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public Set<String> getPermissions() {
        return java.util.Collections.emptySet();
    }
}
