/*
 * Stand-in for Google+ (play-services-plus; discontinued, not on Maven Central), for the dead
 * screen SocialMwFragmentGoogle. A plain button reading "+1"; a tap hands the listener an
 * ACTION_VIEW intent for the URL given to initialize.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {
    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    private OnPlusOneClickListener mListener;
    private String mUrl;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setOnClickListener(v -> {
            if (mListener != null && mUrl != null) {
                mListener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
            }
        });
    }

    public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
        mListener = listener;
    }

    public void initialize(String url, int activityRequestCode) {
        mUrl = url;
    }
}
