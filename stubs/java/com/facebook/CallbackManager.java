/* Stand-in for the Facebook Android SDK 4 (see FacebookSdk). Results are delivered directly, so
 * onActivityResult has nothing to hand on. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
