/*
 * Checked exception carrying an _IabResult; every constructor ends in the two-argument one, which
 * takes the message from the result and keeps the result for getResult.
 */
package ru.ellenor.caloriecounter.iaputil;

public class _IabException extends Exception {
    _IabResult mResult;

    public _IabException(_IabResult r) {
        this(r, null);
    }

    /**
     * Builds the result from a response code and message, with no cause.
     */
    public _IabException(int response, String message) {
        this(new _IabResult(response, message));
    }

    public _IabException(_IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.mResult = r;
    }

    public _IabException(int response, String message, Exception cause) {
        this(new _IabResult(response, message), cause);
    }

    public _IabResult getResult() {
        return this.mResult;
    }
}
