package com.belrazo.binder.apps.browser;

/**
 * A failed listing or search; the message is a short code such as INVALID_TOKEN or INVALID_PARAMETERS.
 */
public class Result extends Exception {
    public Result(String message) {
        super(message);
    }
}
