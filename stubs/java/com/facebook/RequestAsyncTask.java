/* Stand-in for the Facebook Android SDK 3 (see Session). There is no Facebook server here, so
 * execute() answers each request's callback at once with a failed Response. */
package com.facebook;

public class RequestAsyncTask {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    public RequestAsyncTask execute() {
        for (Request request : mRequests) {
            request.mCallback.onCompleted(new Response());
        }
        return this;
    }
}
