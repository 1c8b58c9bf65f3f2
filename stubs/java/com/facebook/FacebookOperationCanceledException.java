/* Stand-in for the Facebook Android SDK 3 (see Session). */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
