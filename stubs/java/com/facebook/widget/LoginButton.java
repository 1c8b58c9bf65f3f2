/* Stand-in for the Facebook Android SDK 3 (see com.facebook.Session). A plain button reading
 * "Log in"; a login cannot happen here, so a tap does nothing. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in");
    }
}
