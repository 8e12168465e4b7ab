package com.belrazo.binder;

public class ErrorCodes {
    public ErrorCodes() {
    }

    /**
     * Only 10000 and 10001 are final. Every other code, including 0 and negatives, counts as
     * recoverable.
     */
    public static boolean isRecoverableError(int errorCode) {
        return errorCode != 10000 && errorCode != 10001;
    }
}
