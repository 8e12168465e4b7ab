package com.belrazo.binder;

public class ErrorCodes {
    public ErrorCodes() {
    }

    /**
     * True when a request failed: only 10000 (done) and 10001 (posted, in progress) are not
     * failures. Every other code, including 0 and negatives, counts as a failure.
     */
    public static boolean isFailure(int errorCode) {
        return errorCode != 10000 && errorCode != 10001;
    }
}
