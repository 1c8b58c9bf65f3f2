/*
 * Stand-in for Google+ (play-services-plus; discontinued, not on Maven Central), for the dead
 * screen SocialMwFragmentGoogle. The builder makes a plain ACTION_SEND intent.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(Intent.EXTRA_SUBJECT, uri.toString());
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
