/* Stand-in for the Facebook Android SDK 4 (see com.facebook.FacebookSdk). Never produced here. */
package com.facebook.login;

public class LoginResult {
}
