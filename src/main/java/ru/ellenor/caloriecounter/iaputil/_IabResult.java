package ru.ellenor.caloriecounter.iaputil;

/**
 * Result of an in-app billing operation: a response code and a message.
 */
public class _IabResult {
    int mResponse;
    String mMessage;

    public _IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
