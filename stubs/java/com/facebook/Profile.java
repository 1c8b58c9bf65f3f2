/* Stand-in for the Facebook Android SDK 4 (see FacebookSdk). No one logs in: no current profile. */
package com.facebook;

public final class Profile {
    private Profile() {
    }

    public static Profile getCurrentProfile() {
        return null;
    }
}
