/* Stand-in for the Facebook Android SDK 3 (see Session). Always a failure: no graph object. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    Response() {
    }

    public GraphObject getGraphObject() {
        return null;
    }

    public FacebookRequestError getError() {
        return new FacebookRequestError();
    }
}
