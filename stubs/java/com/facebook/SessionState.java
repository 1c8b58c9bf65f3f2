/* Stand-in for the Facebook Android SDK 3 (see Session). */
package com.facebook;

public enum SessionState {
    OPENED, OPENED_TOKEN_UPDATED
}
