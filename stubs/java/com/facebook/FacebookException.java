/* Stand-in for the Facebook Android SDK 3/4 (see FacebookSdk). */
package com.facebook;

public class FacebookException extends RuntimeException {
}
