/* Stand-in for the Facebook Android SDK 4 (see com.facebook.FacebookSdk). */
package com.facebook.share;

public interface Sharer {
    class Result {
        public Result(String postId) {
        }
    }
}
